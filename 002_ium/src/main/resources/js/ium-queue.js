// Queue page: every "duration" seconds (at least 10) asks for a seat; when one is granted the
// browser goes back to Confluence. The preview (data-fake="true") only shows the page.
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

    function poll(queue) {
        var base = (queue.getAttribute('data-baseurl') || '') + '/rest/IUM/latest/disable/';
        var user = queue.getAttribute('data-username') || '';
        get(base + 'check?username=' + encodeURIComponent(user), function (quota) {
            var free = document.getElementById('freeSlots');
            if (free && quota.freeSlots !== undefined) {
                free.textContent = quota.freeSlots;
            }
        });
        get(base + 'retry', function (answer) {
            if (answer.warningMessage === 'true') {
                var login = document.getElementById('ium-login');
                if (login) {
                    login.submit();
                } else {
                    window.location.href = queue.getAttribute('data-origin') || document.getElementById('ium-redirect').href;
                }
            }
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        var queue = document.getElementById('ium-queue');
        if (!queue || queue.getAttribute('data-fake') === 'true') {
            return;
        }
        var seconds = Math.max(10, parseInt(queue.getAttribute('data-duration'), 10) || 10);
        setInterval(function () { poll(queue); }, seconds * 1000);
    });
})();
