// Loads the whole content of the file named on the page through the REST download resource.
(function () {
    var name = document.getElementById('lv-file-name').getAttribute('data-name');
    var out = document.getElementById('lv-file-content');
    fetch('../../../rest/logviewer/1.0/download?fileName=' + encodeURIComponent(name), {credentials: 'same-origin'})
        .then(function (r) { return r.text().then(function (t) { return r.ok ? t : 'Error: ' + t; }); })
        .then(function (t) { out.textContent = t; })
        .catch(function (e) { out.textContent = 'Error: ' + e; });
})();
