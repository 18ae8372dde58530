/*
 * Builds a JavaScript loop that drives a game page from server selection to entering the game,
 * reporting progress to a CdkBridge object on the page. The server and role are JSON-quoted and
 * substituted for placeholders in a fixed template. The script polls every 800 ms, patches
 * showPage once it exists, and stops itself on entering the game, on needing a role choice, or at
 * the end of its failure window.
 */
package cn.zalmedor.workspace;

import org.json.JSONObject;

final class GameStartScript {
    /**
     * Null arguments become empty strings. With an empty role the script calls needRole on the
     * bridge instead of choosing a role, and it treats any main role as entered.
     */
    static String build(String cdkServer, String cdkRole) {
        // JSONObject.quote adds the surrounding quotes and escapes, so a value such as a"b stays
        // inside its JavaScript string literal.
        String server = JSONObject.quote(cdkServer == null ? "" : cdkServer);
        String role = JSONObject.quote(cdkRole == null ? "" : cdkRole);
        // A window flag makes repeated injection a no-op while a loop runs; the loop clears the
        // flag when it stops, so a later injection can start again. The patched showPage copies
        // the fetched body and styles into the existing #body holder and loads external scripts.
        // Inline code and the callback run once all external scripts finish, or after a 10 s
        // guard. If the load screen stays up without load_engine 40 s after the server click, the
        // script re-enters once, then reloads once 30 s later. At 180 s it reports fail('timeout')
        // once and keeps polling until 900 s.
        return ("(function(){\n"
                + "if(window.__cdkStartLoop)return;window.__cdkStartLoop=true;\n"
                + "var server=__CDK_SERVER__,role=__CDK_ROLE__,selectedServer=false,selectedRole=false,roleAsked=false;\n"
                + "var t0=Date.now(),failed=false,enterFn=null,clickedAt=0,reentered=false,reloaded=false;\n"
                + "function patchShowPage(){\n"
                + "  if(window.__cdkShowPagePatched)return;\n"
                + "  if(typeof window.showPage!=='function')return;\n"
                + "  var orig=window.showPage;\n"
                + "  window.showPage=function(data,getId,callback){\n"
                + "    try{\n"
                + "      var dom=new DOMParser().parseFromString(data,'text/html');\n"
                + "      var bodyDom=dom.getElementById('body')||dom.body;\n"
                + "      var holder=document.getElementById('body');\n"
                + "      if(!holder)return orig.apply(this,arguments);\n"
                + "      holder.innerHTML=bodyDom.innerHTML;\n"
                + "      var styles=dom.getElementsByTagName('style');\n"
                + "      for(var i=0;i<styles.length;i++){var st=document.createElement('style');\n"
                + "        st.innerHTML=styles[i].innerHTML;\n"
                + "        document.getElementsByTagName('head')[0].appendChild(st);}\n"
                + "      var tags=dom.getElementsByTagName('script'),inner=[],outer=[];\n"
                + "      for(i=0;i<tags.length;i++){\n"
                + "        if(tags[i].src)outer.push(tags[i].src);else inner.push(tags[i].innerHTML);}\n"
                + "      var done=false,left=outer.length,guard=null;\n"
                + "      var finish=function(){\n"
                + "        if(done)return;done=true;\n"
                + "        if(guard)clearTimeout(guard);\n"
                + "        var code=inner.join('\\n;\\n');\n"
                + "        if(code){try{window.eval(code);}catch(e){}}\n"
                + "        if(typeof callback==='function')callback();\n"
                + "      };\n"
                + "      if(!left){finish();return true;}\n"
                + "      guard=setTimeout(finish,10000);\n"
                + "      var oneDone=function(){if(--left<=0)finish();};\n"
                + "      for(i=0;i<outer.length;i++){\n"
                + "        var sc=document.createElement('script');\n"
                + "        sc.src=outer[i];sc.onload=oneDone;sc.onerror=oneDone;\n"
                + "        document.body.appendChild(sc);}\n"
                + "      return true;\n"
                + "    }catch(e){return orig.apply(this,arguments);}\n"
                + "  };\n"
                + "  window.__cdkShowPagePatched=true;\n"
                + "}\n"
                + "var timer=setInterval(function(){\n"
                + "  patchShowPage();\n"
                + "  try{\n"
                + "    if(!selectedServer&&typeof enter_game==='function'&&document.querySelector('#curDf a')){\n"
                + "      enterFn=enter_game;enterFn(server,2);selectedServer=true;clickedAt=Date.now();\n"
                + "    }\n"
                + "    var loadWrap=document.getElementById('loadWrap');\n"
                + "    if(enterFn&&loadWrap&&typeof window.load_engine!=='function'){\n"
                + "      var gap=Date.now()-clickedAt;\n"
                + "      if(!reentered&&gap>40000){\n"
                + "        reentered=true;enterFn(server,2);clickedAt=Date.now();\n"
                + "      }else if(reentered&&!reloaded&&gap>30000){\n"
                + "        reloaded=true;location.reload();return;\n"
                + "      }\n"
                + "    }\n"
                + "    if(window.ViewManager&&window.RoleMgr){var win=ViewManager.ins().getView('SelectRoleWin');\n"
                + "      if(win){if(role&&!selectedRole){RoleMgr.ins().sendEnterGame(role);selectedRole=true;}\n"
                + "        else if(!role&&!roleAsked){roleAsked=true;clearInterval(timer);\n"
                + "          window.__cdkStartLoop=false;if(window.CdkBridge)CdkBridge.needRole();return;}}}\n"
                + "    var em=window.EntityManager&&EntityManager.ins();var main=em&&em.getMainRole(0);\n"
                + "    if(main){var cur=(window.RoleMgr&&RoleMgr.ins().lastRoleID)||-1;\n"
                + "      if(!role||cur==role){clearInterval(timer);window.__cdkStartLoop=false;\n"
                + "        if(window.CdkBridge)CdkBridge.entered('');return;}}\n"
                + "  }catch(e){}\n"
                + "  if(!failed&&Date.now()-t0>180000){failed=true;\n"
                + "    if(window.CdkBridge)CdkBridge.fail('timeout');}\n"
                + "  if(failed&&Date.now()-t0>900000){clearInterval(timer);window.__cdkStartLoop=false;}\n"
                + "},800);})();\n")
                .replace("__CDK_SERVER__", server)
                .replace("__CDK_ROLE__", role);
    }
}
