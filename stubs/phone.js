// Stand-in for the phone app (a device, not rebuilt here): it answers the program's
// GET /test and GET /install the way the program reads them, computed from each request.
// Start: node stubs/phone.js [port]   (default 8081, listens on 127.0.0.1 only)
const http = require('http');

const port = Number(process.argv[2] || 8081);

// The program sends its payload as base64 of a JSON object in the "data" header.
function decode(request) {
    return JSON.parse(Buffer.from(request.headers['data'] || '', 'base64').toString('utf8'));
}

function test(data) {
    if (!data.script) throw new Error('empty script');
    const input = Array.isArray(data.input) ? data.input : [];
    const result = {
        language: data.language,
        root: data.root,
        input: input,
        lines: data.script.split('\n').length
    };
    return {
        result: JSON.stringify(result),
        log: 'ran ' + result.lines + ' line(s) of ' + data.language + ' from ' + data.root + ' with ' + input.length + ' input(s)'
    };
}

function install(data) {
    if (!data.id) throw new Error('no extension id');
    const scripts = Object.keys(JSON.parse(data.data));
    return { log: 'installed ' + data.id + ' (' + data.name + ') with ' + scripts.join(', ') };
}

const routes = { '/test': test, '/install': install };

http.createServer((request, response) => {
    const route = routes[request.url.split('?')[0]];
    let answer;
    if (!route) {
        response.writeHead(404);
        response.end();
        return;
    }
    try {
        answer = route(decode(request));
    } catch (e) {
        answer = { exception: String(e.message || e) };
    }
    response.writeHead(200, { 'Content-Type': 'application/json' });
    response.end(JSON.stringify(answer));
}).listen(port, '127.0.0.1', () => console.log('phone stand-in on http://127.0.0.1:' + port));
