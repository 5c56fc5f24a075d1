// Audit page: loads the month's chart data from the charts REST resource into tables and
// stores the audit switch.
(function () {
    function get(path, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', path, true);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.onload = function () {
            if (xhr.status === 200) {
                done(JSON.parse(xhr.responseText));
            }
        };
        xhr.send();
    }

    function fill(id, rows) {
        var table = document.getElementById(id);
        if (!table || !rows) {
            return;
        }
        table.innerHTML = '';
        rows.forEach(function (row) {
            var tr = document.createElement('tr');
            Object.keys(row).forEach(function (k) {
                var td = document.createElement('td');
                td.textContent = k + ': ' + row[k];
                tr.appendChild(td);
            });
            table.appendChild(tr);
        });
    }

    function firstList(data) {
        for (var k in data) {
            if (Array.isArray(data[k])) {
                return data[k];
            }
        }
        return [];
    }

    document.addEventListener('DOMContentLoaded', function () {
        var audit = document.getElementById('ium-audit');
        if (!audit) {
            return;
        }
        var base = (audit.getAttribute('data-baseurl') || '') + '/rest/IUM/latest/charts/';
        var query = '?year=' + audit.getAttribute('data-year') + '&month=' + audit.getAttribute('data-month');
        ['userpeak', 'licenses', 'revocation'].forEach(function (chart) {
            get(base + chart + query, function (data) { fill(chart, firstList(data)); });
        });
        var box = document.getElementById('auditStatus');
        if (box) {
            box.onchange = function () {
                var xhr = new XMLHttpRequest();
                xhr.open('POST', base + 'auditstatus', true);
                xhr.setRequestHeader('Content-Type', 'application/json');
                xhr.setRequestHeader('X-Atlassian-Token', 'no-check');
                xhr.send(JSON.stringify({auditStatus: box.checked}));
            };
        }
    });
})();
