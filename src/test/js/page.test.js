// Job 20: what assets/garsavan-page.js sends, run as the WebView injects it, with a stand-in for
// the page (document, links, fetch of blob: URLs) and for the app's GarsavanNative channel.
'use strict';
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/garsavan-page.js'), 'utf8');

function page() {
  const sent = [];
  const clicks = [];
  const blobs = new Map();
  class HTMLAnchorElement {
    constructor(href, download) { this.href = href; this.download = download; }
    hasAttribute(name) { return name === 'download' && this.download !== undefined; }
    getAttribute() { return this.download; }
    closest() { return this.hasAttribute('download') ? this : null; }
    click() { sent.push({followed: this.href}); }
  }
  const window = {
    GarsavanNative: {postMessage: (text) => sent.push(JSON.parse(text))},
    document: {addEventListener: (type, listener) => clicks.push(listener)},
    navigator: {},
    location: {href: 'https://app.workspace.example/doc/1'},
    fetch: async (url) => ({blob: async () => blobs.get(url)}),
    HTMLAnchorElement, URL, btoa,
  };
  window.window = window;
  vm.runInNewContext(script, window);
  return {window, sent, clicks, blobs, HTMLAnchorElement};
}

const settled = () => new Promise((resolve) => setTimeout(resolve, 10));

test('a blob download becomes a "save" message', async () => {
  const {sent, clicks, blobs, HTMLAnchorElement} = page();
  blobs.set('blob:https://app.workspace.example/1', new Blob(['hi'], {type: 'text/plain'}));
  let prevented = false;
  clicks[0]({target: new HTMLAnchorElement('blob:https://app.workspace.example/1', 'notes.txt'),
    preventDefault: () => { prevented = true; }});
  new HTMLAnchorElement('blob:https://app.workspace.example/2', 'lost.txt').click();
  new HTMLAnchorElement('https://app.workspace.example/doc/2').click();
  await settled();
  assert.ok(prevented);
  assert.deepStrictEqual(sent.map((message) => JSON.stringify(message)).sort(), [
    {followed: 'https://app.workspace.example/doc/2'},
    {type: 'save', name: 'notes.txt', mime: 'text/plain', data: 'aGk='},
    {type: 'error', message: 'The file could not be saved.'},
  ].map((message) => JSON.stringify(message)).sort());
});

test('navigator.share becomes a "share" message', async () => {
  const {window, sent} = page();
  const file = new File(['abc'], 'a.txt', {type: 'text/plain'});
  await window.navigator.share({title: 'T', text: 'Look', url: '/doc/2', files: [file]});
  assert.deepStrictEqual(sent, [{type: 'share', title: 'T', text: 'Look',
    url: 'https://app.workspace.example/doc/2', files: [{name: 'a.txt', mime: 'text/plain', data: 'YWJj'}]}]);
  assert.strictEqual(window.navigator.canShare({files: new Array(11).fill(file)}), false);
  await assert.rejects(window.navigator.share({}));
});
