/* Registers the 挑战 part (chapter) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 挑战 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['chapter']) return;
  engine.task('chapter', function (on) { engine.log('挑战' + (on ? '已开启' : '已关闭')); });
})();
