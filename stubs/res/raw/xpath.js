/* Stand-in for the XPath library that TabPage installs where document.evaluate is missing: it only gives the installer that TabPage calls. */
window.install = function (win) {};
