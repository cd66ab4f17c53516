// Othello board page: talks to the client's board server at ws://127.0.0.1:<port>, where the
// port comes from this page's address (?port=N). Colours: 1 black (moves first), 2 white.
'use strict';
const DIRS = [[-1, -1], [-1, 0], [-1, 1], [0, -1], [0, 1], [1, -1], [1, 0], [1, 1]];
const COLS = 'abcdefgh';
const $ = id => document.getElementById(id);
let board, turn, steps, mine = null, running = false, gameOver = false, ws;
let clocks = [0, 0], last = Date.now();
const cells = [];

function reset()
{
    board = [...Array(8)].map(() => Array(8).fill(0));
    board[3][3] = board[4][4] = 2;
    board[3][4] = board[4][3] = 1;
    turn = 1;
    steps = [];
    mine = null;
    gameOver = false;
    $('ask').textContent = '';
}

// Discs of the other colour that a disc of colour p on (r, c) would flip; none means illegal.
function flips(r, c, p)
{
    let out = [];
    if (board[r][c])
        return out;
    for (const [dr, dc] of DIRS)
    {
        let line = [], y = r + dr, x = c + dc;
        while (y >= 0 && y < 8 && x >= 0 && x < 8 && board[y][x] === 3 - p)
        {
            line.push([y, x]);
            y += dr;
            x += dc;
        }
        if (line.length && y >= 0 && y < 8 && x >= 0 && x < 8 && board[y][x] === p)
            out = out.concat(line);
    }
    return out;
}

function hasMove(p)
{
    return board.some((row, r) => row.some((v, c) => flips(r, c, p).length > 0));
}

// Plays a step (square such as c4, or -- for a pass) for the side to move.
function play(step)
{
    step = step.substring(0, 2).toLowerCase();
    steps.push(step);
    const c = COLS.indexOf(step[0]), r = parseInt(step[1], 10) - 1;
    if (c >= 0 && r >= 0 && r < 8)
    {
        for (const [y, x] of flips(r, c, turn))
            board[y][x] = turn;
        board[r][c] = turn;
    }
    turn = 3 - turn;
}

function send(text)
{
    if (ws && ws.readyState === WebSocket.OPEN)
        ws.send(text);
}

function note(text)
{
    $('note').textContent = text;
}

// Shows a question with an optional input element and one button per answer.
function ask(text, input, answers)
{
    const box = $('ask');
    box.textContent = text + ' ';
    if (input)
        box.append(input, ' ');
    for (const [label, done] of Object.entries(answers))
    {
        const b = document.createElement('button');
        b.textContent = label;
        b.onclick = () => { box.textContent = ''; done(); };
        box.append(b, ' ');
    }
}

function askUndo()
{
    const input = document.createElement('input');
    input.type = 'number';
    input.min = 0;
    input.max = steps.length;
    input.value = steps.length;
    ask('Restart from the first how many steps (0-' + steps.length + ')?', input, {
        OK: () =>
        {
            const k = Math.max(0, Math.min(steps.length, parseInt(input.value, 10) || 0));
            send('undo ' + steps.slice(0, k).join(' '));
        }
    });
}

function fmt(ms)
{
    const s = Math.max(0, Math.ceil(ms / 1000));
    return Math.floor(s / 60) + ':' + String(s % 60).padStart(2, '0');
}

function tick()
{
    const now = Date.now();
    if (running && !gameOver)
        clocks[turn - 1] -= now - last;
    last = now;
    $('clock1').textContent = fmt(clocks[0]);
    $('clock2').textContent = fmt(clocks[1]);
}

function draw()
{
    for (let r = 0; r < 8; r++)
        for (let c = 0; c < 8; c++)
        {
            const hint = mine && flips(r, c, mine).length > 0;
            cells[r][c].className = 'sq' + ['', ' b', ' w'][board[r][c]] + (hint ? ' hint' : '');
        }
    $('p1').classList.toggle('turn', !gameOver && turn === 1);
    $('p2').classList.toggle('turn', !gameOver && turn === 2);
    const side = turn === 1 ? 'Black' : 'White';
    $('status').textContent = gameOver ? 'Game over' : mine ? 'Your move (' + side + ')' : side + ' to move';
    for (const id of ['resign', 'drawOffer', 'abort'])
        $(id).disabled = !mine;
    tick();
}

// The initial line: n, then n times step,step_time,total_spent, then both clocks [,next].
function initBoard(f)
{
    reset();
    const n = parseInt(f[0], 10);
    for (let i = 0; i < n; i++)
        play(f[1 + 3 * i]);
    clocks = [+f[1 + 3 * n], +f[2 + 3 * n]];
    const next = f[3 + 3 * n];
    if (next === '1' || next === '2')
        turn = +next;
}

function onMessage(text)
{
    const a = text.trim().split(' ');
    if (/^\d/.test(text))
        initBoard(text.split(','));
    else if (a[0] === 'players')
    {
        $('name1').textContent = a[1];
        $('name2').textContent = a[2];
        running = true;
    }
    else if (a[0] === 'move')
    {
        const mover = turn;
        play(a[1]);
        clocks[mover - 1] = +a[4];
        mine = null;
        running = true;
        $('ask').textContent = '';
        note('');
    }
    else if (a[0] === 'genmove')
    {
        turn = a[1] === 'white' ? 2 : 1;
        mine = turn;
        running = true;
        if (!hasMove(mine))
        {
            mine = null;
            note('pass');
            send('move --');
        }
    }
    else if (a[0] === 'drawOffer')
    {
        if (a[1] === '0')
            note('Draw offer declined');
        else
            ask('The opponent offers a draw.', null, { Accept: () => send('drawOffer 1'), Decline: () => send('drawOffer 0') });
    }
    else if (a[0] === 'abort')
    {
        if (a[1] === '1')
        {
            running = false;
            askUndo();
        }
        else
            note('Abort refused');
    }
    else if (a[0] === 'undo')
    {
        if (a[1] === '1')
            note('Undo accepted');
        else
        {
            note('Undo refused, choose again');
            askUndo();
        }
    }
    else if (a[0] === 'result')
    {
        const li = document.createElement('li');
        li.textContent = text.substring(7);
        $('results').append(li);
        gameOver = true;
        mine = null;
        $('ask').textContent = '';
    }
    else if (a[0] === 'reset_board')
    {
        reset();
        running = false;
        note('');
    }
    draw();
}

function click(r, c)
{
    if (mine && flips(r, c, mine).length > 0)
    {
        send('move ' + COLS[c] + (r + 1));
        mine = null;
        draw();
    }
}

function build()
{
    const t = $('board'), head = t.insertRow();
    head.insertCell();
    for (const col of COLS)
        head.insertCell().textContent = col;
    for (let r = 0; r < 8; r++)
    {
        const row = t.insertRow();
        row.insertCell().textContent = r + 1;
        cells[r] = [];
        for (let c = 0; c < 8; c++)
        {
            cells[r][c] = row.insertCell();
            cells[r][c].onclick = () => click(r, c);
        }
    }
    $('resign').onclick = () =>
    {
        if (confirm('Resign this game?'))
        {
            send('resign');
            mine = null;
            draw();
        }
    };
    $('drawOffer').onclick = () => { send('drawOffer'); note('Draw offered'); };
    $('abort').onclick = () => { send('abort'); mine = null; note('Abort asked'); draw(); };
}

function connect()
{
    const port = new URLSearchParams(location.search).get('port');
    if (!port)
    {
        note('No port in the page address (?port=N)');
        return;
    }
    ws = new WebSocket('ws://127.0.0.1:' + port);
    ws.onopen = () => note('');
    ws.onmessage = e => onMessage(e.data);
    ws.onclose = e =>
    {
        running = false;
        mine = null;
        if (e.reason === 'closeWindow')
            window.close();
        note(e.reason === 'replaced' ? 'A newer board page took over' : 'Disconnected');
        draw();
    };
}

build();
reset();
draw();
setInterval(tick, 200);
connect();
