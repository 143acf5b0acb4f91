const heap = Polyglot.evalFile('hprof', arguments[0]);
const person = 'com.oracle.truffle.heap.test.Fixture$Person';

let counted = 0;
heap.forEachObject(function (p) { counted++; }, person);
globalThis.byExpression = 0;
heap.forEachObject('byExpression++, false', person, false);
let seen = 0;
heap.forEachObject(function (p) { seen++; return true; }, person);
console.log(`forEachObject: ${counted} ${byExpression} ${seen}`);

const older = heap.objects(person, true, 'it.age > 35');
const names = [];
while (older.hasMoreElements()) {
    names.push(older.nextElement().name);
}
console.log(`objects: ${names.sort().join(',')}`);

const cid = heap.objects(person, false, function (p) { return p.name == 'Cid'; }).next();
const id = String(cid).split('#')[1];
console.log(`findObject: ${heap.findObject(Number(id)).name} ${heap.findObject(id).age}`);
console.log(`findClass: ${heap.findClass(person).name}`);

let classes = 0;
for (const e = heap.classes(); e.hasMoreElements(); e.nextElement()) {
    classes++;
}
let forEachClass = 0;
heap.forEachClass(function () { forEachClass++; });
const kinds = new Set();
const rootIds = new Set();
for (const e = heap.roots(); e.hasNext();) {
    const r = e.next();
    kinds.add(r.type);
    rootIds.add(r.id);
}
console.log(`classes: ${classes == forEachClass && classes > 100} roots: ${kinds.has('thread object')}`);

const paths = heap.livepaths(cid);
const path = paths[0];
console.log(`livepaths: ${paths.length > 0} ${String(path[path.length - 1]) == String(cid)} ${rootIds.has(Number(String(path[0]).split('#')[1]))}`);
console.log(`finalizables: ${Array.from(heap.finalizables(), p => p.name).sort().join(',')}`);
