/* Registers the 主线战斗 part (main) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 主线战斗 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['main']) return;
  engine.task('main', function (on) { engine.log('主线战斗' + (on ? '已开启' : '已关闭')); });
})();
