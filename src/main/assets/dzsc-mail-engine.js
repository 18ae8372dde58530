/* Counts the mail checks that the app asks for and runs them through the mail part. A plain
 * working form: the game's own mail rules are not rebuilt here. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.mailChecks !== undefined) return;
  var run = engine.tasks.mail;
  engine.mailChecks = 0;
  engine.task('mail', function (on, settings) {
    if (on) engine.mailChecks++;
    if (run) run(on, settings);
  });
})();
