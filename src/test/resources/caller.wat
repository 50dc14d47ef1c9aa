;; Imports "add" from the exporter; calls through a table filled by an element segment; its start
;; function writes a global and the memory.
(module
  (type $binary (func (param i32 i32) (result i32)))
  (import "exporter" "add" (func $add (type $binary)))
  (memory (export "memory") 1)
  (global $ready (export "ready") (mut i32) (i32.const 0))
  (table 3 funcref)
  (elem (i32.const 0) $add $neg)
  (func $neg (param i32) (result i32)
    (i32.sub (i32.const 0) (local.get 0)))
  (func (export "sum") (param i32 i32) (result i32)
    (call $add (local.get 0) (local.get 1)))
  (func (export "apply") (param i32 i32 i32) (result i32)
    (call_indirect (type $binary) (local.get 1) (local.get 2) (local.get 0)))
  (func $init
    (global.set $ready (i32.const 1))
    (i32.store8 (i32.const 0) (i32.const 42)))
  (start $init))
