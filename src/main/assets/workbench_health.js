// Health poll: reports window.__zalmedorHealth, which the game page and the scripts keep up to date
// (heartbeat, connected, role, switching, transportConnected, lastPacket, error), as a JSON string.
(function () {
  var h = window.__zalmedorHealth || (window.__zalmedorHealth = { error: 0 });
  var state = { error: h.error | 0, heartbeat: h.heartbeat || 0, connected: h.connected === undefined ? null : h.connected,
    role: !!h.role, switching: !!h.switching, transportConnected: !!h.transportConnected };
  if (h.lastPacket) state.packetAge = Date.now() - h.lastPacket;
  return JSON.stringify(state);
})();
