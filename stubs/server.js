// Stand-in for the 元叶智能体 server, which can't be had here. It serves the contract of
// ../../shared/JOBS.md from data.json beside it: market facts and counts, a plain SMS sign-in
// (codes are printed on this console in place of a text message) and a plain voice agent that
// plays back each spoken stretch and summarises the call from what it measured.
// Start: node server.js [--port N]   (or PORT=N; default 8787)
const http = require('http');
const crypto = require('crypto');
const path = require('path');
const fs = require('fs');
const { WebSocketServer } = require('ws');

const portArg = process.argv.indexOf('--port');
const port = Number(portArg > 0 ? process.argv[portArg + 1] : process.env.PORT || 8787);
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));

const SMS_COOLDOWN_SEC = 60;
const smsCodes = new Map(); // phone -> { code, sentAt }

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve) => {
    let raw = '';
    req.on('data', (c) => (raw += c));
    req.on('end', () => {
      try { resolve(JSON.parse(raw || '{}')); } catch { resolve({}); }
    });
  });
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  if (req.method === 'GET' && url.pathname === '/api/facts/market_prices') {
    const district = url.searchParams.get('district') || '';
    const limit = Number(url.searchParams.get('limit') || data.marketPrices.length);
    const prices = data.marketPrices.filter((r) => r.origin_or_spec.includes(district)).slice(0, limit);
    return send(res, 200, { domain: 'market_prices', prices });
  }
  if (req.method === 'GET' && url.pathname === '/api/facts/counts') {
    return send(res, 200, {
      brands: data.brands.length,
      marketPrices: data.marketPrices.length,
      districts: data.districts.length,
      catalogItems: data.catalogItems.length,
      editorialItems: data.editorialItems.length,
      exchangeLeads: data.exchangeLeads.length,
    });
  }
  if (req.method === 'POST' && url.pathname === '/api/auth/sms/send') {
    const { phone } = await readJson(req);
    if (!/^1\d{10}$/.test(String(phone))) return send(res, 400, { ok: false, error: '请输入 11 位手机号' });
    const last = smsCodes.get(phone);
    const left = last ? Math.ceil(SMS_COOLDOWN_SEC - (Date.now() - last.sentAt) / 1000) : 0;
    if (left > 0) return send(res, 429, { ok: false, error: `请 ${left} 秒后再获取验证码`, cooldownSec: left });
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    smsCodes.set(phone, { code, sentAt: Date.now() });
    console.log(`[sms] ${phone} 的验证码：${code}`);
    return send(res, 200, { ok: true, cooldownSec: SMS_COOLDOWN_SEC });
  }
  if (req.method === 'POST' && url.pathname === '/api/auth/sms/verify') {
    const { phone, code } = await readJson(req);
    const sent = smsCodes.get(phone);
    if (!sent || sent.code !== String(code)) return send(res, 400, { ok: false, error: '验证码错误' });
    smsCodes.delete(phone);
    const token = crypto.randomBytes(24).toString('hex');
    return send(res, 200, { ok: true, name: `元叶用户${phone.slice(-4)}`, phone, token });
  }
  send(res, 404, { error: `没有这个接口：${req.method} ${url.pathname}` });
}

// Voice agent: PCM 16-bit LE mono 16 kHz both ways.
const BYTES_PER_SEC = 16000 * 2;
const VOICE_RMS = 500; // a frame louder than this counts as speech
const SILENCE_END_BYTES = BYTES_PER_SEC / 2; // half a second of silence ends a stretch

function rms(buf) {
  let sum = 0;
  const n = Math.floor(buf.length / 2);
  for (let i = 0; i < n; i++) sum += buf.readInt16LE(i * 2) ** 2;
  return n ? Math.sqrt(sum / n) : 0;
}

function onCall(ws) {
  const startedAt = Date.now();
  const stretches = []; // seconds of speech in each played-back stretch
  let stretch = [];
  let speechBytes = 0;
  let silenceBytes = 0;

  ws.on('message', (msg, isBinary) => {
    if (isBinary) {
      const voiced = rms(msg) > VOICE_RMS;
      if (!voiced && !stretch.length) return;
      stretch.push(msg);
      if (voiced) { speechBytes += msg.length; silenceBytes = 0; } else silenceBytes += msg.length;
      if (silenceBytes >= SILENCE_END_BYTES) {
        ws.send(Buffer.concat(stretch));
        stretches.push(speechBytes / BYTES_PER_SEC);
        stretch = []; speechBytes = 0; silenceBytes = 0;
      }
      return;
    }
    let text;
    try { text = JSON.parse(msg.toString()); } catch { return; }
    if (text.type !== 'hangup') return;
    const durationSec = Math.round((Date.now() - startedAt) / 1000);
    const spoken = stretches.reduce((a, b) => a + b, 0);
    const bullets = [
      `通话 ${durationSec} 秒`,
      `你说了 ${stretches.length} 段话，共约 ${spoken.toFixed(1)} 秒`,
      ...stretches.map((s, i) => `第 ${i + 1} 段：约 ${s.toFixed(1)} 秒，已原样回放`),
    ];
    const nextSteps = stretches.length ? [] : ['靠近麦克风说话，停顿半秒后元叶会回应'];
    ws.send(JSON.stringify({
      title: '元叶语音通话纪要', bullets, nextSteps, durationSec,
      plainSummary: `通话 ${durationSec} 秒，共 ${stretches.length} 段语音。`,
    }));
    ws.close(1000);
  });
}

const server = http.createServer((req, res) => handle(req, res).catch((e) => send(res, 500, { error: String(e.message || e) })));
new WebSocketServer({ server, path: '/api/voice/call' }).on('connection', onCall);
server.listen(port, () => console.log(`元叶 stub server on http://127.0.0.1:${port}`));
