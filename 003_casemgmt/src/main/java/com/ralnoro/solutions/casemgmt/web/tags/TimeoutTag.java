/*
 * Emits a client-side timeout script into the page when a timeout URL can be built for the
 * request. doStartTag asks ECMServletUtil for the URL and optionally appends a disable.logon flag.
 * It then records the URL as the refresh URL on the request's ComponentPropertyManager and passes
 * it, with the interval and the boolean display options, to WebUtil to build the script it writes.
 * Attributes are held in fields that initialize(true) resets to the constructor defaults, and the
 * body is never evaluated.
 */
package com.ralnoro.solutions.casemgmt.web.tags;

import com.ralnoro.framework.webapp.taglib.UIBodyTagSupport;
import com.ralnoro.servlet.util.ComponentPropertyManager;
import com.ralnoro.solutions.casemgmt.web.util.ECMServletUtil;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * Writes the javascript tag to configure the client to auto-refresh.
 */
public class TimeoutTag extends UIBodyTagSupport
{
   private static final long serialVersionUID = 1L;
   private String function;
   /**
    * -1 means unset, and getInterval then falls back to the session timeout.
    */
   private int interval;
   /**
    * The setters never store null in these Boolean fields; if one is null anyway, its is-method
    * returns a default, true for centerWarning and false for the rest.
    */
   private Boolean dialog;
   private Boolean disableWarning;
   private Boolean frames;
   
   private Boolean centerWarning;
   private Boolean disableLogon;

   public TimeoutTag()
   {
      function = null;
      interval = -1;
      dialog = Boolean.FALSE;
      disableWarning = Boolean.FALSE;
      frames = Boolean.FALSE;
      centerWarning = Boolean.TRUE;
      disableLogon = Boolean.FALSE;
   }

   /**
    * When includeAttributes is false, only the superclass state is reset and the attribute values
    * are kept.
    */
   protected void initialize(boolean includeAttributes)
   {
      super.initialize(includeAttributes);
      if (includeAttributes)
      {
         function = null;
         interval = -1;
         dialog = Boolean.FALSE;
         disableWarning = Boolean.FALSE;
         frames = Boolean.FALSE;
         centerWarning = Boolean.TRUE;
         disableLogon = Boolean.FALSE;
      }
   }
   
   public void setCenterWarning(boolean value)
   {
      this.centerWarning = value ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public boolean isCenterWarning()
   {
      if(this.centerWarning != null) return this.centerWarning.booleanValue();
      
      return true;
   }
   
   
   public void setFrames(boolean frames)
   {      
      this.frames = frames ? Boolean.TRUE : Boolean.FALSE;
   }

   public boolean isFrames()
   {
      if(this.frames != null) return this.frames.booleanValue();
      
      return false;
   }

   public void setDisableLogon(boolean disableLogon)
   {
      this.disableLogon = disableLogon ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public boolean isDisableLogon()
   {
      if(this.disableLogon != null) return this.disableLogon.booleanValue();
      
      return false;
   }

   public void setDialog(boolean dialog)
   {
      this.dialog = dialog ? Boolean.TRUE : Boolean.FALSE;
   }
   
   public boolean isDialog()
   {
      if(this.dialog != null) return this.dialog.booleanValue();
      
      return false;
   }

   public void setDisableWarning(boolean disableWarning)
   {
      this.disableWarning = disableWarning ? Boolean.TRUE : Boolean.FALSE;
   }

   public boolean isDisableWarning()
   {
      if(this.disableWarning != null) return this.disableWarning.booleanValue();
      
      return false;
   }

   public int getInterval()
   {
      // Only a positive value counts; 0 or -1 yields the session's max inactive interval in
      // seconds, e.g. 1800 for a 30 minute session.
      if(this.interval > 0) return interval;
      
      return this.pageContext.getSession().getMaxInactiveInterval();
   }
   
   public void setInterval(int interval)
   {
      this.interval = interval;
   }

   public void setFunction(String function)
   {
      this.function = function;
   }
   
   public String getTimeoutUrl()
   {
      return ECMServletUtil.getTimeoutUrl((HttpServletRequest) pageContext.getRequest());
   }

   public int doStartTag() throws JspException
   {
      String targetUrl = getTimeoutUrl();

      // A null or blank URL means nothing is written and no refresh URL is set.
      if (null != targetUrl && !"".equals(targetUrl.trim()))
      {
         if (disableLogon)
         {
            // The flag is appended before the refresh URL is stored and the script is built, so
            // both carry it.
            targetUrl += "&disable.logon=true";
         }


         JspWriter writer = pageContext.getOut();

         HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();


         ComponentPropertyManager cpm = ComponentPropertyManager.getInstance(request);
         // The refresh URL is recorded only when a manager exists for the request; the script is
         // written either way.
         if (null != cpm)
         {
            cpm.setRefreshURL(targetUrl);
         }

         String timeoutScript = WebUtil.getTimeoutScript(request, targetUrl, getInterval(), this.function, isDialog(), isDisableWarning(), isFrames(), isCenterWarning());
         
         try
         {
            writer.println(timeoutScript);
         }
         catch (IOException e)
         {
            // Only the message of the IOException is kept; the cause is not chained.
            throw new JspException("MetaRefreshTag. " + e.getMessage());
         }

         // Clears function after a write, so a later doStartTag on the same instance passes null
         // unless setFunction is called again; the other attributes keep their values.
         function = null;
      }

      // Skip the body ...
      return SKIP_BODY;
   }
}
