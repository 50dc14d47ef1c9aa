;; Functions that compute: recursion and loops on i32 and i64, floats, a br_table dispatch,
;; memory loads, stores and growth, globals, and traps.
(module
  (memory (export "memory") 1 3)
  (global $total (export "total") (mut i64) (i64.const 0))
  (func $fib (export "fib") (param i32) (result i32)
    (if (result i32) (i32.lt_s (local.get 0) (i32.const 2))
      (then (local.get 0))
      (else (i32.add (call $fib (i32.sub (local.get 0) (i32.const 1)))
                     (call $fib (i32.sub (local.get 0) (i32.const 2)))))))
  (func (export "fact") (param i64) (result i64) (local i64)
    (local.set 1 (i64.const 1))
    (block $done
      (loop $again
        (br_if $done (i64.eqz (local.get 0)))
        (local.set 1 (i64.mul (local.get 1) (local.get 0)))
        (local.set 0 (i64.sub (local.get 0) (i64.const 1)))
        (br $again)))
    (local.get 1))
  (func (export "hypot") (param f64 f64) (result f64)
    (f64.sqrt (f64.add (f64.mul (local.get 0) (local.get 0)) (f64.mul (local.get 1) (local.get 1)))))
  (func (export "mulf") (param f32 f32) (result f32)
    (f32.mul (local.get 0) (local.get 1)))
  (func (export "dispatch") (param i32) (result i32)
    (block $default
      (block $two
        (block $one
          (block $zero
            (br_table $zero $one $two $default (local.get 0)))
          (return (i32.const 100)))
        (return (i32.const 101)))
      (return (i32.const 102)))
    (i32.const -1))
  ;; Stores -2 as i64 at 8, then loads it back in each width, summed into $total, and returns
  ;; the last load.
  (func (export "widths") (result i64)
    (i64.store (i32.const 8) (i64.const -2))
    (global.set $total (i64.add (i64.extend_i32_s (i32.load8_s (i32.const 8)))
                                (i64.extend_i32_u (i32.load8_u (i32.const 8)))))
    (global.set $total (i64.add (global.get $total)
                                (i64.add (i64.extend_i32_s (i32.load16_s (i32.const 8)))
                                         (i64.extend_i32_u (i32.load16_u (i32.const 8))))))
    (global.set $total (i64.add (global.get $total) (i64.add (i64.load32_s (i32.const 8)) (i64.load32_u (i32.const 8)))))
    (global.set $total (i64.add (global.get $total) (i64.add (i64.load8_u (i32.const 8)) (i64.load16_s (i32.const 8)))))
    (i64.add (i64.extend_i32_u (i32.load (i32.const 8))) (i64.load (i32.const 8))))
  (func (export "grow") (param i32) (result i32)
    (memory.grow (local.get 0)))
  (func (export "size") (result i32)
    (memory.size))
  (func (export "load") (param i32) (result i32)
    (i32.load (local.get 0)))
  (func (export "div") (param i32 i32) (result i32)
    (i32.div_s (local.get 0) (local.get 1)))
  (func (export "trunc") (param f64) (result i32)
    (i32.trunc_f64_s (local.get 0)))
  (func (export "crash")
    (unreachable))
  (func $forever (export "forever") (param i32) (result i32)
    (call $forever (i32.add (local.get 0) (i32.const 1)))))
