// Loads the heap dump named by the first argument and prints what it holds:
// mvn -q compile exec:exec -Dargs="--polyglot examples/query.js dump.hprof"
const heap = Polyglot.evalFile('hprof', arguments[0]);
Polyglot.import('bindGlobalSymbols')(globalThis);

let classes = 0;
heap.forEachClass(() => { classes++; });
console.log(`${classes} classes`);
console.log(`${length(heap.objects('java.lang.String', false))} strings`);
const threads = map(heap.objects('java.lang.Thread'), 'it.name.toString()');
console.log(`threads: ${sort(threads, 'lhs < rhs ? -1 : lhs > rhs ? 1 : 0').join(', ')}`);
