// For users of a disabled group inside Confluence: checks their seat every minute and shows a
// note when they no longer hold one.
(function () {
    function check() {
        var base = (window.AJS && AJS.contextPath) ? AJS.contextPath() : '';
        var xhr = new XMLHttpRequest();
        xhr.open('GET', base + '/rest/IUM/latest/disable/active', true);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.onload = function () {
            if (xhr.status !== 200) {
                return;
            }
            var status = JSON.parse(xhr.responseText);
            if (status.userName && !status.enabled && status.disabled && !document.getElementById('ium-seat-lost')) {
                var note = document.createElement('div');
                note.id = 'ium-seat-lost';
                note.className = 'ium-banner';
                note.textContent = 'Your Confluence seat was given to another user. Reload the page to queue for a new one.';
                document.body.insertBefore(note, document.body.firstChild);
            }
        };
        xhr.send();
    }

    document.addEventListener('DOMContentLoaded', function () {
        setInterval(check, 60000);
    });
})();
