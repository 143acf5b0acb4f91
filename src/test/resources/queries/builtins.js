const heap = Polyglot.evalFile('hprof', arguments[0]);
Polyglot.import('bindGlobalSymbols')(globalThis);
const people = heap.findClass('com.oracle.truffle.heap.test.Fixture').statics.people;
console.log(`bound: ${classof(people[0]).name} ${length(people)} ${map(people, 'it.age').join(',')}`);
