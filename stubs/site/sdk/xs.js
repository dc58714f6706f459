// Local stand-in for the site's shared game script (served by stubs/stubs.py).
window.XS = { version: 1 };
