/* The content side's piece: TabPage adds it after registry.js with the tab's emulation key in place of the marker. */
window.chrome.key = "##REPLACE_KEY##";
