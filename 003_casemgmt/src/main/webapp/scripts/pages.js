/* Stand-in for the client scripts that the application's pages call and that it does not serve (the
   platform's dojo modules and the application's own scripts): each function the server code writes
   into a page, in its plainest form. The layout (tiles/layout.jsp) writes it into every page. */
var contextPath = document.currentScript.src.replace(/\/scripts\/pages\.js.*$/, '');

/* The criteria widgets of the search pages (ecm:searchCriteria) as plain inputs and selects; the return
   button's Breadcrumb module; the generic entity grid, whose rows the server drew already. */
Object.defineProperty(HTMLButtonElement.prototype, 'valueNode', { get: function() { return this; } });
var dojo = { byId: function(id) { return document.getElementById(id); } };
function require(modules, init) {
  if (modules[0] === 'sas-ecm/shared/Breadcrumb') {
    init(Breadcrumb);
    return;
  }
  if (modules[0] === 'sas-ecm/entitygrid/generic/GenericEntityGridComponent') {
    init({ register: function() {}, viewRow: function() {} });
    return;
  }
  init(function(c, node) { var i = document.createElement(c.options ? 'select' : 'input'); i.name = c.name; i.id = c.id;
    if (c.options) { for (var o = 0; o < c.options.length; o++) { i.add(new Option(c.options[o].label, c.options[o].value)); } }
    i.value = c.value || ''; node.parentNode.insertBefore(i, node); return { startup: function() {}, on: function() {} }; });
}

/* Goes back to the page of the trail's last crumb (the URL marks it, so that the crumb leaves the trail). */
var Breadcrumb = { remove: function(url) { location.href = url; } };

/* An entity link of a grid (sas_entityLinkRenderer). */
var ecmApi = { redirect: function(url) { location.href = url; } };

var Search = { addDateField: function() {}, copyValue: function() {},
  handleDefaultSubmit: function() { document.forms[Search.FORM_NAME].submit(); },
  clearSearch: function() { location.href = document.forms[Search.FORM_NAME].getAttribute('action') + '?command=reset'; }, resetSearchForm: function() { document.forms[Search.FORM_NAME].reset(); } };

/* The Generate E-File button: saves the e-file, whose save runs the generation. */
var GenerateEFile = { commitAndGenerate: function(button) {
  var flag = document.createElement('input'); flag.type = 'hidden'; flag.name = 'generateEFile'; flag.value = 'true';
  button.form.appendChild(flag); button.form.submit(); } };

/* The sign-off link of an entity page in edit mode: releases the page's lock (its form's URL with the
   unlock command), then signs off. */
var Case = { logoff: function() {
  fetch(document.forms.entityForm.getAttribute('action') + '&command=unlock', { credentials: 'same-origin' })
    .then(function() { location.href = contextPath + '/Logoff'; }); } };
var Incident = Case, Reports = Case;

/* The Add Comment button: posts the new comment's fields of its component on their own to the comment
   servlet, then shows the comment in its component; the page's other fields stay as they are. */
var Comments = { add: function(button) {
  var box = button.parentNode, data = new URLSearchParams();
  box.querySelectorAll('input, textarea').forEach(function(field) { data.append(field.name, field.value); });
  data.append('action', 'new');
  data.append('_csrf', button.form.elements['_csrf'].value);
  fetch(button.getAttribute('data-url'), { method: 'POST', body: data, credentials: 'same-origin' }).then(function(response) {
    if (!response.ok) { return; }
    var thread = document.createElement('div'), subject = document.createElement('h4'), text = document.createElement('p');
    thread.className = 'thread'; text.className = 'comment';
    subject.textContent = data.get('subject'); text.textContent = data.get('text');
    thread.appendChild(subject); thread.appendChild(text);
    box.insertBefore(thread, box.querySelector('input'));
    box.querySelector('textarea').value = '';
  }); } };
