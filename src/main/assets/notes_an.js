/*
 * Note annotations in a record page: after each highlight that carries a note's text, a small
 * marker whose tooltip is that text (it opens the note like the highlight does); and
 * pageScrollListener(), which brings the note that the page's anchor names ("#note-<id>") into
 * view, now and whenever the anchor changes.
 *
 * Used by notes.js (ubMarkNote(id), ubUnmarkNote(id or null for all)); called by the app:
 * pageScrollListener(). ASCII only.
 */
(function (window, document) {
    'use strict';

    var MARK_CLASS = 'ubnote-mark';

    function noteText(id) {
        var notes = window.ubNotes || [];
        for (var i = 0; i < notes.length; i++)
            if (String(notes[i].id) === String(id))
                return notes[i].note || '';
        return '';
    }

    window.ubMarkNote = function (id) {
        var text = noteText(id);
        if (!text)
            return;
        var pieces = document.querySelectorAll('a.ubnote[data-noteid="' + id + '"]');
        if (pieces.length === 0)
            return;
        var last = pieces[pieces.length - 1];
        var mark = document.createElement('a');
        mark.className = MARK_CLASS;
        mark.href = 'note://?noteid=' + id;
        mark.setAttribute('data-noteid', String(id));
        mark.title = text;
        mark.appendChild(document.createTextNode('[+]'));
        last.parentNode.insertBefore(mark, last.nextSibling);
    };

    window.ubUnmarkNote = function (id) {
        var sel = 'a.' + MARK_CLASS + (id === null || id === undefined ? '' : '[data-noteid="' + id + '"]');
        var marks = document.querySelectorAll(sel);
        for (var i = 0; i < marks.length; i++)
            marks[i].parentNode.removeChild(marks[i]);
    };

    window.pageScrollListener = function () {
        function scrollToHash() {
            var m = /^#note-(\d+)$/.exec(window.location.hash || '');
            if (!m)
                return;
            var el = document.getElementById('note-' + m[1]);
            if (el && el.scrollIntoView)
                el.scrollIntoView();
        }
        if (!window.ubScrollListening) {
            window.ubScrollListening = true;
            window.addEventListener('hashchange', scrollToHash);
        }
        scrollToHash();
    };
})(window, document);
