/* Registers the 邮件 part (mail) with the assist engine; it logs each switch of its setting.
 * A plain working form: the game's own 邮件 rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.tasks['mail']) return;
  engine.task('mail', function (on) { engine.log('邮件' + (on ? '已开启' : '已关闭')); });
})();
