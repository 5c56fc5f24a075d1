// Charts page: waits until the analysis has produced its results (/status/nodes), then runs the
// pivot as a background job (/charts/start -> /charts/status -> /charts/cleanup) and draws
// distinct users per date and hour.
(function () {
    var rest = '../../../rest/logviewer/1.0';
    var progress = document.getElementById('lv-progress');
    var chart = document.getElementById('lv-chart');

    function get(path) {
        return fetch(rest + path, {credentials: 'same-origin', headers: {'Accept': 'application/json'}})
            .then(function (r) { if (!r.ok) { throw new Error(r.status + ' ' + path); } return r.json(); });
    }

    function waitForAnalysis() {
        get('/status/nodes').then(function (s) {
            var files = Object.keys(s.results || {}).map(function (f) { return f + ': ' + s.results[f]; });
            progress.textContent = 'Nodes finished: ' + s.completed + ' of ' + s.nodes + (files.length ? ' (' + files.join(', ') + ')' : '');
            if (s.completed >= s.nodes) { startJob(); } else { setTimeout(waitForAnalysis, 1000); }
        }).catch(function (e) { progress.textContent = 'Error: ' + e.message; });
    }

    function startJob() {
        get('/charts/start').then(function (start) {
            document.getElementById('lv-legend').textContent = start.onlyAccess + ' / ' + start.bothAccess;
            poll(start.jobId);
        }).catch(function (e) { progress.textContent = 'Error: ' + e.message; });
    }

    function poll(jobId) {
        get('/charts/status?jobId=' + encodeURIComponent(jobId)).then(function (st) {
            if (st.state === 'DONE' || st.state === 'FAILED') {
                get('/charts/cleanup?jobId=' + encodeURIComponent(jobId));
                if (st.state === 'FAILED') { progress.textContent = 'Failed: ' + st.error; return; }
                progress.textContent = 'Done.';
                draw(st.result || []);
            } else {
                setTimeout(function () { poll(jobId); }, 500);
            }
        }).catch(function (e) { progress.textContent = 'Error: ' + e.message; });
    }

    function draw(rows) {
        var byDate = {}, max = 1;
        rows.forEach(function (r) {
            (byDate[r.date] = byDate[r.date] || {})[r.hour] = r.confluenceUsers;
            max = Math.max(max, r.confluenceUsers);
        });
        var html = '<table class="lv-chart"><tr><th>Date</th>';
        for (var h = 0; h < 24; h++) { html += '<th>' + h + '</th>'; }
        html += '</tr>';
        Object.keys(byDate).sort().forEach(function (d) {
            html += '<tr><th>' + d + '</th>';
            for (var h = 0; h < 24; h++) {
                var n = byDate[d][h] || 0;
                html += '<td title="' + n + '"><div class="lv-bar" style="height:' + Math.round(40 * n / max) + 'px"></div>' + (n || '') + '</td>';
            }
            html += '</tr>';
        });
        chart.innerHTML = html + '</table>';
    }

    waitForAnalysis();
})();
