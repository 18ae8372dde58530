/* Registers the 签到 part (sign) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 签到 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['sign']) return;
  engine.task('sign', function (on) { engine.log('签到' + (on ? '已开启' : '已关闭')); });
})();
