package oracle.imaging.application;

public class ApplicationServiceImpl extends BaseServiceImpl implements ApplicationService
{
}
