/*
 * Notes in a record page and a citation page (included by the record's HTML; the citation page
 * injects it, then highlight.js).
 *
 * A note is placed by its text: startLocation is the start of the highlighted text (at most the
 * first n characters of the selection, see getHTMLOfSelection) and length the number of characters
 * highlighted; the highlight starts at the first place of the page's text where startLocation
 * occurs outside other highlights. Each highlight is a link "note://?noteid=<id>" that the app
 * opens in its note editor; the first piece of a note has the id "note-<id>".
 *
 * Called by the app: getHTMLOfSelection(n), getTextForCopying(), androidHighlight(id,
 * startLocation, length, color), androidChangeColor(id, color), androidUnHighlight(id),
 * listNotes(json), unHighlightAllNotes(), scrollToNote(id).
 * ASCII only: the citation page injects the file through atob().
 */
(function (window, document) {
    'use strict';

    var NOTE_CLASS = 'ubnote';
    var COLORS = {pink: '#F8C3D8', green: '#C5F0B3', yellow: '#FFF3A3', blue: '#B3D4FC'};

    function colorOf(name) {
        return COLORS[name] || COLORS.yellow;
    }

    /* The page's text nodes in document order, without scripts and styles (and, when asked, highlights). */
    function textNodes(skipNotes) {
        var nodes = [];
        if (!document.body)
            return nodes;
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
            acceptNode: function (node) {
                for (var p = node.parentNode; p && p !== document.body; p = p.parentNode) {
                    var tag = p.nodeName.toLowerCase();
                    if (tag === 'script' || tag === 'style')
                        return NodeFilter.FILTER_REJECT;
                    if (skipNotes && p.classList && p.classList.contains(NOTE_CLASS))
                        return NodeFilter.FILTER_REJECT;
                }
                return NodeFilter.FILTER_ACCEPT;
            }
        });
        while (walker.nextNode())
            nodes.push(walker.currentNode);
        return nodes;
    }

    /* [node, from, to] pieces covering length characters from the first place of startLocation. */
    function findPieces(startLocation, length) {
        var nodes = textNodes(true), text = '', starts = [], pieces = [];
        for (var i = 0; i < nodes.length; i++) {
            starts.push(text.length);
            text += nodes[i].nodeValue;
        }
        if (!startLocation)
            return pieces;
        var from = text.indexOf(startLocation);
        if (from < 0)
            return pieces;
        var to = Math.min(text.length, from + Math.max(length, startLocation.length));
        for (var j = 0; j < nodes.length; j++) {
            var a = starts[j], b = a + nodes[j].nodeValue.length;
            if (b > from && a < to)
                pieces.push([nodes[j], Math.max(from, a) - a, Math.min(to, b) - a]);
        }
        return pieces;
    }

    function wrap(node, from, to, id, color, first) {
        if (to <= from)
            return;
        var middle = from > 0 ? node.splitText(from) : node;
        if (to - from < middle.nodeValue.length)
            middle.splitText(to - from);
        var a = document.createElement('a');
        a.className = NOTE_CLASS;
        a.href = 'note://?noteid=' + id;
        a.setAttribute('data-noteid', String(id));
        if (first)
            a.id = 'note-' + id;
        a.style.backgroundColor = colorOf(color);
        a.style.color = 'inherit';
        a.style.textDecoration = 'none';
        middle.parentNode.insertBefore(a, middle);
        a.appendChild(middle);
    }

    function notesById(id) {
        return document.querySelectorAll('a.' + NOTE_CLASS + '[data-noteid="' + id + '"]');
    }

    function unwrap(el) {
        var parent = el.parentNode;
        while (el.firstChild)
            parent.insertBefore(el.firstChild, el);
        parent.removeChild(el);
        parent.normalize();
    }

    /* The selection: its text, its HTML, its start (at most n characters) and its length. */
    window.getHTMLOfSelection = function (n) {
        var sel = window.getSelection ? window.getSelection() : null;
        var text = sel ? sel.toString() : '';
        var html = '';
        if (sel && sel.rangeCount > 0) {
            var div = document.createElement('div');
            div.appendChild(sel.getRangeAt(0).cloneContents());
            html = div.innerHTML;
        }
        var max = Number(n) > 0 ? Number(n) : text.length;
        return {text: text, html: html, startLocation: text.substring(0, max), length: text.length};
    };

    /* The selected text, followed by the record's title as its source. */
    window.getTextForCopying = function () {
        var text = window.getSelection ? window.getSelection().toString() : '';
        var titleEl = document.querySelector('.title');
        var title = titleEl ? titleEl.textContent : (document.title || '');
        title = title.replace(/^\s+|\s+$/g, '');
        return title && text ? text + '\n\n' + title : text;
    };

    window.androidHighlight = function (id, startLocation, length, color) {
        var pieces = findPieces(String(startLocation), Number(length) || 0);
        for (var i = 0; i < pieces.length; i++)
            wrap(pieces[i][0], pieces[i][1], pieces[i][2], id, color, i === 0);
        if (window.ubMarkNote)
            window.ubMarkNote(id);
        return pieces.length > 0;
    };

    window.androidChangeColor = function (id, color) {
        var els = notesById(id);
        for (var i = 0; i < els.length; i++)
            els[i].style.backgroundColor = colorOf(color);
    };

    window.androidUnHighlight = function (id) {
        if (window.ubUnmarkNote)
            window.ubUnmarkNote(id);
        var els = notesById(id);
        for (var i = 0; i < els.length; i++)
            unwrap(els[i]);
    };

    window.unHighlightAllNotes = function () {
        if (window.ubUnmarkNote)
            window.ubUnmarkNote(null);
        var els = document.querySelectorAll('a.' + NOTE_CLASS);
        for (var i = 0; i < els.length; i++)
            unwrap(els[i]);
    };

    /* json: the JSON text (or array) of the page's notes, [{"id", "startLocation", "length", "note", "color"}]. */
    window.listNotes = function (json) {
        var notes = typeof json === 'string' ? JSON.parse(json) : json;
        window.ubNotes = notes || [];
        for (var i = 0; i < window.ubNotes.length; i++) {
            var n = window.ubNotes[i];
            window.androidHighlight(n.id, n.startLocation, n.length, n.color);
        }
    };

    window.scrollToNote = function (id) {
        var els = notesById(id);
        if (els.length > 0 && els[0].scrollIntoView)
            els[0].scrollIntoView();
    };
})(window, document);
