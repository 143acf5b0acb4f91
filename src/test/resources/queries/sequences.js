// The OQL functions on arrays and enumerations over the fixture's people.
const heap = Polyglot.evalFile('hprof', arguments[0]);
Polyglot.import('bindGlobalSymbols')(globalThis);

const name = 'com.oracle.truffle.heap.test.Fixture$Person';
const people = heap.objects(name, false);
const all = heap.objects(name, true);
const ages = map(all, 'it.age');
const names = (seq) => map(seq, (it) => it.name.toString()).join(' ');

console.log('length', length(people), 'count', count(people), count(all, 'it.age > 35'));
console.log('map', Array.from(ages).sort().join(' '), map(people, (it, index, array) => index + '/' + length(array)).join(' '));
console.log('sum', sum(ages), sum(people, 'it.age'));
console.log('max', max(ages), max(all, 'lhs.age > rhs.age').name.toString(), 'min', min(ages), min(all, (lhs, rhs) => lhs.age < rhs.age).name.toString());
console.log('sort', sort(ages).join(' '), sort(ages, 'rhs - lhs').join(' '));
console.log('top', names(top(all, (lhs, rhs) => rhs.age - lhs.age, 2)));
console.log('unique', unique(sort(concat(ages, ages))).join(' '), length(unique(all, 'it.age > 35')), length(unique(concat(all, all))));
console.log('contains', contains(all, (it) => it.age == 40), contains(all, (it) => it.age == 41),
    contains(all, 'it.name.toString() == "Bob"'), contains(people, 'it.name.toString() == "Bob"'));
const joined = concat([1, 2], people);
console.log('concat', length(joined), joined[0], joined[1], sum(joined, (it, index) => index > 1 ? it.age : 0));
let i = 0;
console.log('toArray', toArray(heap.objects(name, true)).length,
    toArray({ hasMoreElements: () => i < 3, nextElement: () => i++ }).join(' '),
    length({ n: 0, hasNext() { return this.n < 2; }, next() { return this.n++; } }));
