/*
 * The business suite's validation of an invoice's coding: an account code (its segments joined by
 * the delimiter) as of a date, answered as the account with its error message if it is invalid. A
 * remote bean of the business suite's service module.
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.service;

import java.sql.Timestamp;

import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;

public interface InvoiceValidationService
{
  GLAccountInfo validateAccountCode(UserSessionCtxInfo session, String accountCode, Timestamp date) throws Exception;
}
