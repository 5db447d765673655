/*
 * Places in a record page. A record's sections start at anchors "page<n>" (<a name="page<n>"
 * id="page<n>">); notes at "note-<id>" (notes.js).
 *
 * Called by the app: ubInitPage(anchor, search, notes) once the page is read (RecordView adds the
 * call at the end of the page): it draws the notes (listNotes), marks the words the record was
 * searched by, moves to anchor (else to the first search hit), and from then on tells the app
 * which section is on screen with alert('sectionindex:page<n>') when it changes; and
 * scrollToAnchor(name). ASCII only.
 */
(function (window, document) {
    'use strict';

    var SEARCH_CLASS = 'ubsearch';
    var lastSection = null;

    function byName(name) {
        if (!name)
            return null;
        var el = document.getElementById(name);
        if (el)
            return el;
        var named = document.getElementsByName(name);
        return named.length > 0 ? named[0] : null;
    }

    window.scrollToAnchor = function (name) {
        var el = byName(name);
        if (!el)
            return false;
        if (el.scrollIntoView)
            el.scrollIntoView();
        lastSection = /^page\d+$/.test(name) ? name : lastSection;
        return true;
    };

    /* The "page<n>" anchor of the section at the top of the screen. */
    function sectionOnScreen() {
        var anchors = document.querySelectorAll('a[id^="page"]');
        var found = null;
        for (var i = 0; i < anchors.length; i++) {
            if (anchors[i].getBoundingClientRect().top <= 4)
                found = anchors[i].id;
            else
                break;
        }
        return found || (anchors.length > 0 ? anchors[0].id : null);
    }

    function reportSection() {
        var s = sectionOnScreen();
        if (s && s !== lastSection) {
            lastSection = s;
            alert('sectionindex:' + s);
        }
    }

    /* Marks each word of text (two letters or more) where it occurs in the page's text. */
    window.highlightSearch = function (text) {
        var words = String(text || '').toLowerCase().split(/[^a-z0-9\u00c0-\u024f]+/).filter(function (w) {
            return w.length > 1;
        });
        if (words.length === 0 || !document.body)
            return null;
        var pattern = new RegExp('(' + words.join('|') + ')', 'i');
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
        var nodes = [];
        while (walker.nextNode()) {
            var p = walker.currentNode.parentNode;
            var tag = p ? p.nodeName.toLowerCase() : '';
            if (tag !== 'script' && tag !== 'style')
                nodes.push(walker.currentNode);
        }
        var first = null;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i], m;
            while (node && (m = pattern.exec(node.nodeValue)) !== null) {
                var hit = node.splitText(m.index);
                node = hit.splitText(m[0].length);
                var span = document.createElement('span');
                span.className = SEARCH_CLASS;
                hit.parentNode.insertBefore(span, hit);
                span.appendChild(hit);
                first = first || span;
            }
        }
        return first;
    };

    window.ubInitPage = function (anchor, search, notes) {
        function init() {
            if (notes && notes.length > 0 && window.listNotes)
                window.listNotes(notes);
            var hit = search ? window.highlightSearch(search) : null;
            if (!(anchor && window.scrollToAnchor(anchor)) && hit && hit.scrollIntoView)
                hit.scrollIntoView();
            window.addEventListener('scroll', function () {
                window.clearTimeout(window.ubSectionTimer);
                window.ubSectionTimer = window.setTimeout(reportSection, 300);
            });
        }
        if (document.readyState === 'loading')
            document.addEventListener('DOMContentLoaded', init);
        else
            init();
    };
})(window, document);
