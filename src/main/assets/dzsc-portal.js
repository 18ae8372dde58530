/* Portal side of the Dzsc page, a plain working form (the game and its platform are not rebuilt
 * here). Holds what the app polls: __dzscPresentation and the queue of assist requests that the
 * game frame sends up, and hands the app's CDK login, settings and answers down to the frame. */
(function () {
  if (window.__dzscPortal) return;
  window.__dzscPortal = true;
  var queue = [];
  window.__dzscPresentation = {mode: 'loading'};
  window.__dzscAssistState = {text: '等待游戏辅助加载', logs: []};
  function down(message) {
    for (var i = 0; i < window.frames.length; i++) window.frames[i].postMessage(message, '*');
  }
  window.__dzscAcceptCdk = function (auth) {
    if (!auth || !auth.code || !auth.user_id) {
      window.__dzscPresentation = {mode: 'error', message: '登录响应不完整'};
      return;
    }
    sessionStorage.setItem('dzscEntryAuth', JSON.stringify(auth));
    window.__dzscPresentation = {mode: 'loading'};
    window.postMessage({dzscEntryAuth: auth}, location.origin);
  };
  window.__dzscTakeAssistRequest = function () { return queue.shift() || null; };
  window.__dzscSetAssistSettings = function (settings) { window.__dzscSettings = settings; down({dzscSettings: settings}); };
  window.__dzscAssistSaved = function (id, saved) { down({dzscAssistSaved: {id: id, saved: saved}}); };
  window.__dzscBudgetSaved = function (id, op, budget) { down({dzscBudgetSaved: {id: id, op: op, budget: budget}}); };
  window.__dzscCheckMail = function () { down({dzscCheckMail: true}); };
  window.addEventListener('message', function (event) {
    var data = event.data || {};
    if (data.dzscAssistRequest) queue.push(data.dzscAssistRequest);
    if (data.dzscPresentation) window.__dzscPresentation = data.dzscPresentation;
    if (data.dzscAssistState) window.__dzscAssistState = data.dzscAssistState;
    if (data.dzscReady && window.__dzscSettings) down({dzscSettings: window.__dzscSettings});
  });
})();
