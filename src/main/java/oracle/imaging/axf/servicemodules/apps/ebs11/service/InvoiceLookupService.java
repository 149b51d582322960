/*
 * The business suite's lookups for coding an invoice: the accounting flexfield's segments,
 * delimiter and values, account aliases, projects, tasks, expenditure types and organizations, as
 * of a date in the session's operating unit. A remote bean of the business suite's service module.
 */
package oracle.imaging.axf.servicemodules.apps.ebs11.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureOrg;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureType;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentValueInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjTaskInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjectInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;

public interface InvoiceLookupService
{
  List<FlexSegmentInfo> lookupGLAccountSegmentList(UserSessionCtxInfo session, Timestamp date) throws Exception;

  String lookupGLAccountDelimiter(UserSessionCtxInfo session) throws Exception;

  boolean isSegmentValidationRequired(UserSessionCtxInfo session) throws Exception;

  /** The values of a segment's value set matching the search, given the other segments' values. */
  List<FlexSegmentValueInfo> lookupGLAccountSegmentValueList(UserSessionCtxInfo session, Timestamp date, String segmentName,
                                                             String parentValue, String search, BigDecimal flexValueSetId,
                                                             List<String> columns, List<String> values) throws Exception;

  GLAccountInfo validateAccountSegment(UserSessionCtxInfo session, FlexSegmentValueInfo value, String segmentName, Timestamp date)
    throws Exception;

  List<GLAccountInfo> lookupGLAccountShortAliasList(UserSessionCtxInfo session, Timestamp date) throws Exception;

  List<ProjectInfo> lookupGLAccountProjects(UserSessionCtxInfo session, Timestamp date) throws Exception;

  List<ProjTaskInfo> lookupGLAccountProjectTask(UserSessionCtxInfo session, BigDecimal projectId) throws Exception;

  List<ExpenditureType> lookupGLAccountExpenditureType(UserSessionCtxInfo session) throws Exception;

  List<ExpenditureOrg> lookupGLAccountExpenditureOrg(UserSessionCtxInfo session, Timestamp date) throws Exception;
}
