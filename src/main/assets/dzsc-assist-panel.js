/* The in-game assist panel: a button that opens a list of the registered tasks, each switched by a
 * tap through an assist request that the app saves and confirms. A plain working form. */
(function () {
  var engine = window.__dzscEngine;
  if (!engine || engine.panel) return;
  if (!document.body) { document.addEventListener('DOMContentLoaded', arguments.callee); return; }
  var theme = engine.theme || {}, panel = engine.panel = document.createElement('div'), list = document.createElement('div');
  var button = document.createElement('button');
  button.textContent = engine.icon || '辅助';
  button.onclick = function () { list.style.display = list.style.display === 'none' ? 'block' : 'none'; render(); };
  panel.style.cssText = 'position:fixed;right:8px;top:40%;z-index:99999;color:' + theme.text + ';background:' + theme.panel;
  list.style.display = 'none';
  function render() {
    list.innerHTML = '';
    Object.keys(engine.tasks).forEach(function (name) {
      var row = document.createElement('div'), on = engine.settings[name] === true;
      row.textContent = name + (on ? ' 开' : ' 关');
      row.style.background = on ? theme.on : theme.off;
      row.onclick = function () {
        engine.request({task: name, enabled: !on}, function (answer) { engine.log(name + (answer.saved ? ' 已保存' : ' 保存失败')); render(); });
      };
      list.appendChild(row);
    });
  }
  panel.appendChild(button);
  panel.appendChild(list);
  document.body.appendChild(panel);
})();
