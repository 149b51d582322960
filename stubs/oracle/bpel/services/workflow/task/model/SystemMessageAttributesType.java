/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.task.model;

import java.math.BigDecimal;
import java.util.Calendar;

public interface SystemMessageAttributesType
{
  String getTextAttribute1();

  String getTextAttribute2();

  String getTextAttribute3();

  String getTextAttribute4();

  String getTextAttribute5();

  String getTextAttribute6();

  String getTextAttribute7();

  String getTextAttribute8();

  String getTextAttribute9();

  String getTextAttribute10();

  BigDecimal getNumberAttribute1();

  BigDecimal getNumberAttribute2();

  BigDecimal getNumberAttribute3();

  BigDecimal getNumberAttribute4();

  BigDecimal getNumberAttribute5();

  Calendar getDateAttribute1();

  Calendar getDateAttribute2();

  Calendar getDateAttribute3();

  Calendar getDateAttribute4();

  Calendar getDateAttribute5();

  String getUrlAttribute1();

  String getUrlAttribute2();

  String getUrlAttribute3();

  String getUrlAttribute4();

  String getUrlAttribute5();

  String getFormAttribute1();

  String getFormAttribute2();

  String getFormAttribute3();

  String getFormAttribute4();

  String getFormAttribute5();
}
