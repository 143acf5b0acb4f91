const heap = Polyglot.evalFile('hprof', arguments[0]);
const people = heap.findClass('com.oracle.truffle.heap.test.Fixture').statics.people;
const ann = people[0];
console.log(`fields: ${ann.name} ${ann.age + 1} ${ann.friend.name} ${ann.friend.friend.age}`);
console.log(`arrays: ${ann.numbers.length} ${ann.numbers[2]} ${ann.items.length} ${ann.items[1].name} ${people.length}`);

const person = heap.findClass('com.oracle.truffle.heap.test.Fixture$Person');
const employee = heap.findClass('com.oracle.truffle.heap.test.Fixture$Employee');
const fields = [];
for (const f of person.fields) {
    fields.push(f.name + ':' + f.signature);
}
console.log(`class: ${person.name} ${person.superclass.name} ${heap.findClass('com.oracle.truffle.heap.test.Fixture').statics.COUNT}`);
console.log(`fields: ${fields.sort().join(' ')}`);
console.log(`subclasses: ${person.subclasses()[0].name} ${employee.isSubclassOf(person)} ${person.isSubclassOf(employee)} ${person.isSuperclassOf(employee)}`);
console.log(`root: ${heap.roots().nextElement().type}`);
