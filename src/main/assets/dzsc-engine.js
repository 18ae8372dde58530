/* The assist engine appended to the game's bundles: keeps the settings the app sends down, a task
 * registry that the *-core and *-adapter parts fill, a log, and the state it reports up, and sends
 * the panel's requests to the portal. Runs once however many bundles carry it. A plain working
 * form: the game's own rules are not rebuilt here. */
(function () {
  if (window.__dzscEngine) return;
  var seq = 0, waiting = {};
  var engine = window.__dzscEngine = {settings: {}, tasks: {}, logs: [], text: '辅助已加载'};
  function up(message) { if (window.parent !== window) window.parent.postMessage(message, '*'); }
  engine.report = function () {
    var on = Object.keys(engine.tasks).filter(function (name) { return engine.settings[name] === true; });
    engine.text = on.length ? '已开启：' + on.join('、') : '辅助未开启';
    up({dzscAssistState: {text: engine.text, logs: engine.logs.slice(-20)}});
  };
  engine.log = function (text) { engine.logs.push(new Date().toLocaleTimeString() + ' ' + text); engine.report(); };
  engine.task = function (name, run) { engine.tasks[name] = run; };
  engine.request = function (request, done) {
    request.id = request.id || Date.now() + ':' + (++seq);
    waiting[request.id] = done;
    up({dzscAssistRequest: request});
  };
  window.addEventListener('message', function (event) {
    var data = event.data || {};
    if (data.dzscSettings) {
      engine.settings = data.dzscSettings;
      Object.keys(engine.tasks).forEach(function (name) { engine.tasks[name](engine.settings[name] === true, engine.settings); });
      engine.report();
    }
    var answer = data.dzscAssistSaved || data.dzscBudgetSaved;
    if (answer && waiting[answer.id]) { waiting[answer.id](answer); delete waiting[answer.id]; }
    if (data.dzscCheckMail && engine.tasks.mail) engine.tasks.mail(true, engine.settings);
  });
})();
