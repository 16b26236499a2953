/* The platform pages' calls to the back end, with the token the login page keeps. */
var HttpApi = {
    token: function () {
        return localStorage.getItem('X-AUTOCODE-TOKEN') || '';
    },
    request: function (url, body) {
        return fetch(url, {
            method: 'POST',
            headers: {'Content-Type': 'application/json', 'X-AUTOCODE-TOKEN': HttpApi.token()},
            body: JSON.stringify(body || {})
        });
    },
    post: function (url, body) {
        return HttpApi.request(url, body).then(function (r) {
            // A refusal comes back as HTTP 500 with the message as plain text.
            return r.status === 500 ? r.text().then(function (msg) { return {code: 0, msg: msg}; }) : r.json();
        }).then(function (rs) {
            if (rs.code === 7) {
                location.href = '/platform/forLogin?flag=tokenExpired';
            }
            return rs;
        });
    },
    /* Downloads an attachment (the file preview pages' button). */
    downLoadFile: function (fileId) {
        location.href = '/autocode/fileProvider/downLoad/' + fileId;
    },
    /* Shows a reply as a table (a list of rows, or the rows under data) or as JSON text. */
    show: function (element, rs) {
        var rows = rs.data && rs.data.data ? rs.data.data : rs.data;
        if (!Array.isArray(rows) || rows.length === 0 || typeof rows[0] !== 'object') {
            element.textContent = rs.code === 1 ? JSON.stringify(rs.data, null, 2) : rs.msg;
            return;
        }
        var keys = Object.keys(rows[0]).filter(function (k) { return k !== 'children'; });
        var html = '<table border="1"><tr>' + keys.map(function (k) { return '<th>' + k + '</th>'; }).join('') + '</tr>';
        var add = function (row, depth) {
            html += '<tr>' + keys.map(function (k, i) {
                var v = row[k] == null ? '' : String(row[k]);
                return '<td>' + (i === 0 ? '&nbsp;'.repeat(depth * 4) : '') + v.replace(/</g, '&lt;') + '</td>';
            }).join('') + '</tr>';
            (row.children || []).forEach(function (child) { add(child, depth + 1); });
        };
        rows.forEach(function (row) { add(row, 0); });
        element.innerHTML = html + '</table>';
    }
};
/* A platform page: the reply of loadUrl shown, and a JSON request body posted to saveUrl. */
HttpApi.page = function (loadUrl, saveUrl) {
    var data = document.createElement('div');
    var load = function () {
        if (loadUrl) {
            HttpApi.post(loadUrl, {}).then(function (rs) { HttpApi.show(data, rs); });
        }
    };
    if (saveUrl) {
        var body = document.createElement('textarea');
        var button = document.createElement('button');
        var message = document.createElement('span');
        body.rows = 6;
        body.cols = 80;
        body.value = '{}';
        button.textContent = '提交';
        button.onclick = function () {
            HttpApi.post(saveUrl, JSON.parse(body.value)).then(function (rs) {
                message.textContent = rs.code === 1 ? '成功' : rs.msg;
                load();
            });
        };
        document.body.append(body, document.createElement('br'), button, message);
    }
    document.body.append(data);
    load();
};
