;; Constants of each type, negative and of many bytes, for wasm.StoreConstantsPolicy.
(module
  (func (export "i32") (result i32)
    (i32.sub (i32.const -123456) (i32.const 2147483647)))
  (func (export "i64") (result i64)
    (i64.add (i64.const 0x7fffffffffff) (i64.const -9223372036854775808)))
  (func (export "f32") (result f32)
    (f32.mul (f32.const -1.25) (f32.const 0x1p100)))
  (func (export "f64") (result f64)
    (f64.sub (f64.const 2.5) (f64.const -0.1))))
