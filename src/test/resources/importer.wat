;; Imports a global and the memory of the module evaluated as "exporter".
(module
  (import "exporter" "counter" (global (mut i32)))
  (import "exporter" "memory" (memory 1))
  (export "counter" (global 0))
  (export "memory" (memory 0)))
