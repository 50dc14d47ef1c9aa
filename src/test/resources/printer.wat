;; Prints through the spectest builtin module, under the linking names spectest and env.
(module
  (import "spectest" "print_i32" (func $print_i32 (param i32)))
  (import "env" "print_f64" (func $print_f64 (param f64)))
  (import "spectest" "print_i64" (func $print_i64 (param i64)))
  (import "env" "print_f32" (func $print_f32 (param f32)))
  (func (export "show") (param i32)
    (call $print_i32 (local.get 0))
    (call $print_f64 (f64.const 2.5))
    (call $print_i64 (i64.const -9000000000))
    (call $print_f32 (f32.const 0.1))))
