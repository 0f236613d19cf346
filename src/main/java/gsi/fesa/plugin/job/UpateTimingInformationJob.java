/*
 * Updates the timing settings of device instances in valid instantiation documents. For each
 * device element it fetches accelerator, accelerator zone and timing domain from the device
 * database, which is chosen by the deploy-unit state. It rewrites any differing value attributes
 * in the in-memory XML. The document is written back to its file only if at least one attribute
 * changed, and then the project is refreshed. Errors for a single device are logged and skipped,
 * while invalid documents and errors for a whole file are recorded in the inherited failures
 * store. The status comes from computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.ValidationJob;

import de.gsi.cs.co.fe.dbaccess.client.DBEnvironment;
import de.gsi.cs.co.fe.dbaccess.client.FESADeviceService;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpateTimingInformationJob extends ValidationJob
{
	private static final Logger LOGGER = LoggerFactory.getLogger(UpateTimingInformationJob.class);
	private static final String JOB_NAME = "FESA timing configuration update job";

	public UpateTimingInformationJob(List<IFile> fesaFiles)
	{
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException
	{
		try
		{
			final String syncMessage = "Update timing information in instance.";
			// Two units per file: one for validation via the SubProgressMonitor and one from
			// worked(1) after the file.
			monitor.beginTask(syncMessage, fesaFiles.size() * 2);

			for (IFile f : fesaFiles)
			{
				final String fileName = f.getName();
				try
				{
					final FesaDocument d = new FesaDocument(f.getLocationURI());
					if (isValid(f, d, new SubProgressMonitor(monitor, 1)))
					{
						monitor.subTask(syncMessage + " " + fileName);

						final FesaEntity entity = d.read();

						// Other entity types pass through unchanged, and only the project refresh
						// runs for them.
						if (entity instanceof InstantiationClass)
						{
							InstantiationClass instance = (InstantiationClass) entity;
							// Shared across all devices of the file, so a change anywhere triggers
							// one persist of the whole document.
							boolean someThingWasUpdated = false;

							String state = LabUtils.determineFESADUState(d);
							
							FESADeviceService dbClient = null;
							// "development" selects the DEV database, and "operational" or "inUse"
							// select PRO.
							if (state.equals("development"))
							{
								LOGGER.info("Search for timing configuration information in DEV database");
								dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.DEV));
							}
							else if (state.equals("operational") || state.equals("inUse"))
							{
								LOGGER.info("Search for timing configuration information in PRO database");
								dbClient = FESADeviceService.getInstance(new DBEnvironment(DBEnvironment.DBENV.PRO));
							}

							List<Element> devices = instance.getAllDeviceElements();
							for (Element deviceElement : devices)
							{
								// The name attribute is the key for all three database lookups.
								String deviceName = deviceElement.getAttributeNode("name").getValue();

								try
								{
									// All three values are fetched before any attribute is
									// touched, so a lookup that throws leaves this device's
									// attributes as they were.
									String newAcceleratorZone = dbClient.getFesaDeviceAcceleratorZone(deviceName);
									String newTimingDomain = dbClient.getFesaDeviceTimingdomain(deviceName);
									String newAccelerator = dbClient.getFesaDeviceAccelerator(deviceName);
	
									LOGGER.info("Check accelerator of device instance {}.", deviceName);
									// getElementsByTagName matches descendants at any depth, so
									// every nested accelerator element of the device is checked.
									// Example: a file value "A" and a database value "B" set the
									// value attribute to "B" and mark the document as changed.
									NodeList acc = deviceElement.getElementsByTagName("accelerator");
									for (int i = 0; i < acc.getLength(); i++)
									{
										Node acceleratorNode = acc.item(i).getAttributes().getNamedItem("value");
										String accelerator = acceleratorNode.getNodeValue();
										LOGGER.trace("Device {}: old accelerator: {}, new accelerator: {}", new Object[]{deviceName, accelerator, newAccelerator});
										if (!accelerator.equals(newAccelerator))
										{
											acceleratorNode.setNodeValue(newAccelerator);
											LOGGER.info("Device {}: accelerator {} updated to {}", new Object[]{deviceName, accelerator, newAccelerator});
											someThingWasUpdated = true;
										}
									}
	
									LOGGER.info("Check accelerator zone of device instance {}.", deviceName);
									// This is the same comparison, applied to the value attribute
									// of each acceleratorZone element.
									NodeList accZ = deviceElement.getElementsByTagName("acceleratorZone");
									for (int i = 0; i < accZ.getLength(); i++)
									{
										Node acceleratorZoneNode = accZ.item(i).getAttributes().getNamedItem("value");
										String acceleratorZone = acceleratorZoneNode.getNodeValue();
										LOGGER.trace("Device {}: old accelerator zone: {}, new accelerator zone: {}", new Object[]{deviceName, acceleratorZone, newAcceleratorZone});
										if (!acceleratorZone.equals(newAcceleratorZone))
										{
											acceleratorZoneNode.setNodeValue(newAcceleratorZone);
											LOGGER.info("Device {}: accelerator zone {} updated to {}", new Object[]{deviceName, acceleratorZone, newAcceleratorZone});
											someThingWasUpdated = true;
										}
									}
	
									LOGGER.info("Check timing domain of device instance {}.", deviceName);
									// This is the same comparison for timingDomain elements, with
									// the new value from getFesaDeviceTimingdomain.
									NodeList td = deviceElement.getElementsByTagName("timingDomain");
									for (int i = 0; i < td.getLength(); i++)
									{
										Node timingDomainNode = td.item(i).getAttributes().getNamedItem("value");
										String timingDomain = timingDomainNode.getNodeValue();
										LOGGER.trace("Device {}: old timing domain: {}, new timing domain: {}", new Object[]{deviceName, timingDomain, newTimingDomain});
										if (!timingDomain.equals(newTimingDomain))
										{
											timingDomainNode.setNodeValue(newTimingDomain);
											LOGGER.info("Device {}: timing domain {} updated to {}", new Object[]{deviceName, timingDomain, newTimingDomain});
											someThingWasUpdated = true;
										}
									}
								}
								catch (Exception e)
								{
									// A failure for one device is printed and logged as a warning,
									// and the loop goes on with the next device. It is not added
									// to failures, and changes already made to other devices are
									// kept.
									System.out.println(e.getMessage());
									LOGGER.warn(e.getMessage());
								}
							}
							if (someThingWasUpdated)
							{
								// The modified DOM held by the instance is written to the file's
								// filesystem location.
								Document document = instance.getXmlDocument();
								DeviceInstanceUtil.persist(document, f.getLocation().toFile());
								LOGGER.info("Update of timing configuration was necessary. See above.");
							}
							else
							{
								LOGGER.info("No update of timing configuration necessary. Nothing done.");
							}
						}

						// Refreshes the project so the workspace sees a rewritten instance file.
						f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
					}
					else
					{
						failures.put(f, invalidDocumentException(f));
					}
				}
				catch (Exception e)
				{
					failures.put(f, e);
				}
				monitor.worked(1);
			}
			return computeReturnStatus();
		}
		finally
		{
			monitor.done();
		}
	}

	@Override
	protected ISchedulingRule createJobRule()
	{
		// The project-level scheduling rule keeps this job from running at the same time as jobs
		// whose rules conflict with it.
		return fesaProjectRule();
	}

}
