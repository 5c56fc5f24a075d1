// Admin banners: licence/membership alerts, the licence job's notification and the SAML
// security notice, each with a dismiss button where the REST resource offers one.
(function () {
    function base() {
        return ((window.AJS && AJS.contextPath) ? AJS.contextPath() : '') + '/rest/IUM/latest/';
    }

    function call(method, path, done) {
        var xhr = new XMLHttpRequest();
        xhr.open(method, base() + path, true);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.setRequestHeader('X-Atlassian-Token', 'no-check');
        xhr.onload = function () {
            if (xhr.status === 200 && done) {
                done(xhr.responseText ? JSON.parse(xhr.responseText) : {});
            }
        };
        xhr.send();
    }

    function banner(id, html, dismiss) {
        if (document.getElementById(id)) {
            return;
        }
        var div = document.createElement('div');
        div.id = id;
        div.className = 'ium-banner';
        div.innerHTML = html;
        if (dismiss) {
            var button = document.createElement('button');
            button.textContent = 'Dismiss';
            button.onclick = function () { dismiss(); div.parentNode.removeChild(div); };
            div.appendChild(button);
        }
        document.body.insertBefore(div, document.body.firstChild);
    }

    document.addEventListener('DOMContentLoaded', function () {
        call('GET', 'ium-alert/alerts', function (data) {
            if (data.messages && data.messages.length) {
                banner('ium-alerts', data.messages.join('<br>'), function () { call('POST', 'ium-alert/dismiss'); });
            }
        });
        call('GET', 'ljob/notification', function (data) {
            if (data && data.message) {
                banner('ium-license-job', data.message, function () { call('POST', 'ljob/notification/' + data.id); });
            }
        });
        call('GET', 'saml-security-notice/status', function (data) {
            if (data.show) {
                banner('ium-saml-notice', 'SAML responses are not checked against an IdP certificate.');
            }
        });
    });
})();
