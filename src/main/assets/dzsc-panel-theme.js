/* The assist panel's colours: dark panel, light text, green when a task is on. */
(function () {
  if (window.__dzscEngine) window.__dzscEngine.theme = {panel: '#141b26', text: '#ffffff', on: '#2e7d32', off: '#555555'};
})();
