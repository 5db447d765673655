/*
 * The citation page's part of the note highlighting (injected by MedlCitationFrag after
 * notes_an.js, notes.js and jQuery). notes.js places, colours and removes the highlights and reads
 * the selection (listNotes, unHighlightAllNotes, androidHighlight, androidChangeColor,
 * androidUnHighlight, getHTMLOfSelection, getTextForCopying) and notes_an.js follows the page's
 * anchor (pageScrollListener); this file adds jQuery's taphold, a press held for 750 ms.
 * ASCII only: the app injects the file through atob().
 */
(function (window) {
    'use strict';

    var $ = window.jQuery;
    if ($ && !$.fn.taphold) {
        $.fn.taphold = function (handler) {
            return this.each(function () {
                var target = this, timer = null;
                $(target).on('touchstart mousedown', function (event) {
                    clearTimeout(timer);
                    timer = setTimeout(function () {
                        handler.call(target, event);
                    }, 750);
                }).on('touchend touchmove touchcancel mouseup mouseleave', function () {
                    clearTimeout(timer);
                });
            });
        };
    }
})(window);
