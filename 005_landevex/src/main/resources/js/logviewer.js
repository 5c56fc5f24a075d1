// Log Viewer page: copies a known pattern into the pattern field, runs "Analyse" in place and
// polls the analysis progress until every node has reported.
document.addEventListener('DOMContentLoaded', function () {
    var known = document.getElementById('logviewer-known');
    if (known) {
        known.addEventListener('change', function () {
            if (known.value) {
                document.getElementById('logviewer-regex').value = known.value;
            }
        });
    }
    var form = document.getElementById('logviewer-files');
    if (!form) {
        return;
    }
    form.addEventListener('submit', function (e) {
        if (!e.submitter || e.submitter.value !== 'Analyse') {
            return;
        }
        e.preventDefault();
        var data = new URLSearchParams(new FormData(form));
        data.append('action', 'Analyse');
        fetch(form.getAttribute('action'), {method: 'POST', body: data, credentials: 'same-origin'})
            .then(function (r) { return r.text(); })
            .then(function (html) {
                document.getElementById('logviewer-output').innerHTML = html;
                poll();
            });
    });

    function poll() {
        fetch(document.body.getAttribute('data-status'), {credentials: 'same-origin'})
            .then(function (r) { return r.json(); })
            .then(function (s) {
                var lines = ['nodes: ' + s.nodes + ', completed: ' + s.completed];
                Object.keys(s.results || {}).forEach(function (f) {
                    lines.push(f + ': ' + s.results[f] + ' entries');
                });
                document.getElementById('logviewer-status').textContent = lines.join('\n');
                if (s.completed < s.nodes) {
                    setTimeout(poll, 1000);
                }
            });
    }
});
