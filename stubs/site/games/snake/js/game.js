// Local stand-in for a game's script (served by stubs/stubs.py): a tiny "snake" that moves and scores.
(function () {
  var c = document.getElementById("board").getContext("2d"), x = 0, score = 0;
  var app = window.App || (window.parent && window.parent.App);
  setInterval(function () {
    c.fillStyle = "#222"; c.fillRect(0, 0, 240, 240);
    c.fillStyle = "#4c4"; c.fillRect(x, 110, 40, 20);
    x = (x + 20) % 240;
    if (x === 0) {
      document.getElementById("score").textContent = ++score;
      if (app && app.offlineScore) app.offlineScore("snake", score);
    }
  }, 200);
})();
