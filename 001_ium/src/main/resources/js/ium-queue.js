// Queue page: asks every 10 seconds for a seat; when one is granted the restore form
// (POST secure/restore?origin=) takes the user back to the page asked for.
(function () {
    function get(url, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', url, true);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.onload = function () {
            if (xhr.status === 200) {
                done(JSON.parse(xhr.responseText));
            }
        };
        xhr.send();
    }

    function poll() {
        var queue = document.getElementById('ium-queue');
        if (!queue) {
            return;
        }
        var base = queue.getAttribute('data-baseurl') || '';
        var user = queue.getAttribute('data-username') || '';
        get(base + '/rest/IUM/latest/apps/check?username=' + encodeURIComponent(user), function (quota) {
            var free = document.getElementById('freeSlots');
            if (free) {
                free.textContent = quota.freeSlots;
            }
        });
        get(base + '/rest/IUM/latest/apps/retry', function (answer) {
            var form = document.getElementById('ium-restore');
            if (answer.warningMessage === 'true' && form) {
                form.submit();
            }
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        setInterval(poll, 10000);
    });
})();
