/* Registers the 日常 part (daily) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 日常 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['daily']) return;
  engine.task('daily', function (on) { engine.log('日常' + (on ? '已开启' : '已关闭')); });
})();
