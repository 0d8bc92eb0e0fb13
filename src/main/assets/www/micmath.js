// The offline player: shows the book that index.html?fup=&bkid= names, a page at a time, from
// ../data/<fup>/<bkid>/<bkid>-<n>_A.jpg as the app unpacks it; a page that fails to load is past
// the last one.
(function () {
  var q = {};
  location.search.substring(1).split('&').forEach(function (kv) {
    var p = kv.split('=');
    q[p[0]] = decodeURIComponent(p[1] || '');
  });
  var shown = 1;
  function show(n) {
    var probe = new Image();
    probe.onload = function () {
      shown = n;
      document.getElementById('page').src = probe.src;
      document.getElementById('num').textContent = n;
    };
    probe.src = '../data/' + q.fup + '/' + q.bkid + '/' + q.bkid + '-' + n + '_A.jpg';
  }
  document.getElementById('prev').onclick = function () { if (shown > 1) show(shown - 1); };
  document.getElementById('next').onclick = function () { show(shown + 1); };
  show(1);
})();
