/*
 * Defines the callback a host-checking worker uses to report a Status, a progress number and an
 * Info; a fresh Info starts as NotAvailable with empty name, url and mac.
 */
package com.rensato.vistation;

public interface IWebsiteWorker {

     class Info {
          public Result result;
          public String name;
          public String url;
          public String mac;

          public Info() {
               result = Result.NotAvailable;
               name = "";
               url = "";
               mac = "";
          }
     }

     void messageStatus(Status state, int percent, Info info);

     enum Status {
          Scanning,
          Complete
     }

     enum Result {
          NotAvailable,
          NoViSTATION,
          IsViStation
     }
}
