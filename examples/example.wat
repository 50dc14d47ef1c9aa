;; A small module: a function, a memory holding "Hello" and a mutable global.
(module
  (memory (export "memory") 1)
  (data (i32.const 0) "Hello")
  (global (export "counter") (mut i32) (i32.const 41))
  (func (export "add") (param i32 i32) (result i32)
    local.get 0
    local.get 1
    i32.add))
