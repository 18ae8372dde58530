/* The assist panel's icon: one plain round mark. */
(function () {
  if (window.__dzscEngine) window.__dzscEngine.icon = '●';
})();
