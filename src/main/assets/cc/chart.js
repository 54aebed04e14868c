// Letter chart grid, shared by chart.html, pre21/chart.html and the config pages.
// CCActivity calls the global functions below through javascript: URLs.

// Left letter, left background, right letter, right background (CSS colours).
var colors = ["rgb(240,60,60)", "rgb(240,240,240)", "rgb(60,60,60)", "rgb(209,60,60)"];
// Letter size: sizeVmin in vmin, or, once setFontSizeLerp is called, sizeLerp 0..1 for 4..12 vmin
// worked out in px (WebViews before Android 5 know no vmin).
var sizeVmin = 10;
var sizeLerp = null;
// One entry per cell: {cell: <td>, right: mask bit is '1'}.
var cells = [];

function fontSize() {
    if (sizeLerp === null) {
        return sizeVmin + "vmin";
    }
    var px = (4 + 8 * sizeLerp) / 100 * Math.min(window.innerWidth, window.innerHeight);
    return px + "px";
}

function paintCell(entry) {
    entry.cell.style.color = entry.right ? colors[2] : colors[0];
    entry.cell.style.backgroundColor = entry.right ? colors[3] : colors[1];
    entry.cell.style.fontSize = fontSize();
}

function repaint() {
    for (var i = 0; i < cells.length; ++i) {
        paintCell(cells[i]);
    }
}

function clickHandler(letter) {
    return function () {
        if (window.Android) {
            Android.onCharacterClick(letter);
        }
    };
}

// Replaces the grid: rows x cols cells, cell i (row-major) shows letters[i] in the left pair
// (mask[i] == '0') or the right pair (mask[i] == '1').
function addTable(rows, cols, letters, mask) {
    var container = document.getElementById("chart");
    while (container.firstChild) {
        container.removeChild(container.firstChild);
    }
    cells = [];

    var table = document.createElement("table");
    for (var r = 0; r < rows; ++r) {
        var tr = document.createElement("tr");
        for (var c = 0; c < cols; ++c) {
            var i = r * cols + c;
            var td = document.createElement("td");
            var letter = letters.charAt(i);
            td.appendChild(document.createTextNode(letter));
            td.onclick = clickHandler(letter);
            var entry = {cell: td, right: mask.charAt(i) === "1"};
            cells.push(entry);
            paintCell(entry);
            tr.appendChild(td);
        }
        table.appendChild(tr);
    }
    container.appendChild(table);
}

function setColors(lr, lg, lb, lbr, lbg, lbb, rr, rg, rb, rbr, rbg, rbb) {
    colors = [
        "rgb(" + lr + "," + lg + "," + lb + ")",
        "rgb(" + lbr + "," + lbg + "," + lbb + ")",
        "rgb(" + rr + "," + rg + "," + rb + ")",
        "rgb(" + rbr + "," + rbg + "," + rbb + ")"
    ];
    repaint();
}

function setVMin(n) {
    sizeVmin = n;
    sizeLerp = null;
    repaint();
}

// t = (size - 4) / 8: 0 is 4 vmin, 1 is 12 vmin.
function setFontSizeLerp(t) {
    sizeLerp = t;
    repaint();
}

window.onresize = repaint;
