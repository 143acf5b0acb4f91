// Prints what the OQL functions on objects give for the fixture's people.
const heap = Polyglot.evalFile('hprof', arguments[0]);
Polyglot.import('bindGlobalSymbols')(globalThis);
const people = heap.findClass('com.oracle.truffle.heap.test.Fixture').statics.people;
const [ann, bob, cid] = [people[0], people[1], people[2]];

const label = (o) => o.name !== undefined ? String(o.name) : classof(o).name;
const labels = (array) => {
    const out = [];
    for (let i = 0; i < array.length; i++) out.push(label(array[i]));
    return out.sort().join(' ');
};
const listed = (enumeration) => {
    const out = [];
    while (enumeration.hasMoreElements()) out.push(enumeration.nextElement());
    return out;
};
const has = (array, o) => {
    for (let i = 0; i < array.length; i++) if (identical(array[i], o)) return true;
    return false;
};

const roots = heap.roots();
let thread;
while (!thread) {
    const r = roots.nextElement();
    if (r.type === 'thread object') thread = heap.findObject(r.id);
}
const all = reachables(ann);
const cut = reachables(ann, 'com.oracle.truffle.heap.test.Fixture$Person.friend');

console.log(`classof: ${classof(bob).name}`);
console.log(`identical: ${identical(ann, people[0])} ${identical(ann, cid)}`);
console.log(`referees: ${labels(referees(ann))}`);
console.log(`referrers: ${labels(listed(referrers(bob)))}`);
console.log(`refers: ${refers(ann, bob)} ${refers(bob, ann)}`);
console.log(`reachables: ${has(all, bob)} ${has(all, cid)} ${has(all, ann)}`);
console.log(`excluded: ${has(cut, bob)} ${has(cut, cid)}`);
console.log(`root: ${root(thread).type} ${identical(heap.findObject(root(thread).id), thread)} ${root(ann)}`);
console.log(`sizeof: ${sizeof(ann)}`);
console.log(`toHtml: ${toHtml(bob)}`);
