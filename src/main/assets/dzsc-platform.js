/* Put into the head of the game entry page after the bound account, server and role: tells the
 * portal that the game is loading, and that it is the game once the page has loaded for the bound
 * server; without a binding it reports an error. A plain working form. */
(function () {
  var up = function (message) { if (window.parent !== window) window.parent.postMessage(message, '*'); };
  if (!window.__dzscBoundServer || !window.__dzscBoundAccount) {
    up({dzscPresentation: {mode: 'error', message: '进服校验未完成，请重新登录 CDK'}});
    return;
  }
  up({dzscPresentation: {mode: 'loading'}});
  window.addEventListener('load', function () {
    up({dzscPresentation: {mode: 'game'}});
    up({dzscReady: true});
  });
})();
