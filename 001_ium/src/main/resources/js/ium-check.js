// Pages of users in a disabled group: shows how many seats of their group are free.
(function () {
    document.addEventListener('DOMContentLoaded', function () {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', (window.contextPath || '') + '/rest/IUM/latest/apps/check?username='
                + encodeURIComponent(document.querySelector('meta[name="ajs-remote-user"]').content), true);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.onload = function () {
            if (xhr.status !== 200) {
                return;
            }
            var quota = JSON.parse(xhr.responseText);
            var note = document.createElement('div');
            note.className = 'ium-check';
            note.textContent = 'Licence seats of your group: ' + quota.queueSizes + ', free: ' + quota.freeSlots;
            document.body.insertBefore(note, document.body.firstChild);
        };
        xhr.send();
    });
})();
