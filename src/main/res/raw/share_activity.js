// Evaluated by ShareActivity when a page has loaded: a tap on an English word (not on a link)
// looks the word up through the "MyEnglish" bridge.
(function () {
	if (window.__myEnglishClick) {
		return;
	}
	window.__myEnglishClick = true;

	function isLetter(c) {
		return /[A-Za-z'\-]/.test(c);
	}

	function wordAt(x, y) {
		var range = document.caretRangeFromPoint ? document.caretRangeFromPoint(x, y) : null;
		if (!range || range.startContainer.nodeType !== Node.TEXT_NODE) {
			return null;
		}
		var text = range.startContainer.data;
		var start = range.startOffset, end = range.startOffset;
		while (start > 0 && isLetter(text.charAt(start - 1))) {
			start--;
		}
		while (end < text.length && isLetter(text.charAt(end))) {
			end++;
		}
		var word = text.substring(start, end).replace(/^['\-]+|['\-]+$/g, '');
		return /[A-Za-z]/.test(word) ? word : null;
	}

	document.addEventListener('click', function (e) {
		for (var n = e.target; n; n = n.parentNode) {
			if (n.tagName === 'A') {
				return;
			}
		}
		var word = wordAt(e.clientX, e.clientY);
		if (word) {
			MyEnglish.clickWord(word);
		}
	}, true);
})();
