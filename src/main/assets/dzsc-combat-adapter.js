/* Registers the 手动模式 part (manualMode) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 手动模式 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['manualMode']) return;
  engine.task('manualMode', function (on) { engine.log('手动模式' + (on ? '已开启' : '已关闭')); });
})();
