;; Exports a memory with a data segment, two globals, a function and a table.
(module
  (memory (export "memory") 1)
  (data (i32.const 0) "Hello")
  (global (export "counter") (mut i32) (i32.const 41))
  (global (export "limit") i64 (i64.const 7))
  (func $add (export "add") (param i32 i32) (result i32)
    (i32.add (local.get 0) (local.get 1)))
  (table (export "table") 2 funcref)
  (elem (i32.const 1) $add))
