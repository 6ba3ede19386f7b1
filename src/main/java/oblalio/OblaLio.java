/*
 * Runs a weight-tracking MIDlet in which a single CommandListener receives every command and
 * dispatches first on which screen is current, then on which command fired. Screens, items and
 * commands are built lazily by get methods and then reused, which is what lets dispatch compare
 * them by identity. Weight entries are written to an RMS record store as a time and a weight, then
 * read back through the shared records enumeration to be browsed one at a time, summarised in a
 * progress report, drawn on a GraphCanvas or exported to a text file through the optional
 * FileConnection API. Prefs, UserInfo and DataStore are created once in startApp, before any
 * screen can read them.
 */
package oblalio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main WeighTrack MIDlet class
 * This class controls switching between the application
 * screen, confirmation alerts and controlling input events
 */
public class OblaLio extends MIDlet implements CommandListener {

    /**
     * Set by pauseApp so that the next startApp resumes instead of creating Prefs, UserInfo and
     * DataStore again.
     */
    private boolean paused = false;

    private Prefs prefs;
    private UserInfo userInfo;

    private DataStore store;
    /**
     * Validation result passed from saveUser to validateUserInfo and from saveEntry to
     * validateEnter; each pair sets it and reads it straight away, so no other code should depend
     * on its value.
     */
    private boolean invalid;
    /**
     * Enumeration shared by the view screen, report, graph and export. Each of these replaces it
     * with a fresh one from enumerateSorted, and the move methods need it already set, which the
     * View Data command does before calling moveFirst.
     */
    private RecordEnumeration records;
    /**
     * Id of the entry on the view screen, or of the last entry read by the report, graph or export
     * loops; -1 means nothing is shown, and delRecord checks this before deleting.
     */
    private int currentRecordId = -1;
    /**
     * Entry loaded by the move methods and the export loop; its date and weight feed the view
     * items and the exported lines.
     */
    private WeightEntry currentEntry;

    /**
     * Replaced on every showGraph call, together with the graph commands below, because dispatch
     * matches those exact instances.
     */
    private GraphCanvas graph;
    private Command graphOkCommand;
    private Command hideFitCommand;
    private Command showFitCommand;
    private Command viewAllCommand;
    private Command viewMonthCommand;
    private Command graphNextCommand;
    private Command graphPrevCommand;

    // variables for folder/file selection
    private Calendar calendar = null;
    /**
     * Export file connection, opened and created by the file name handler before saveFile writes
     * through a second, write-mode connection.
     */
    private FileConnection fileConnection = null;
    private Enumeration rootEnumeration = null;
    private String currentFolder = null;
    /**
     * Folder chosen with Save: currentFolder plus the highlighted name. The file name from the
     * text box is appended to it.
     */
    private String targetFolder = null;
    /**
     * Set only after the export file has been created, and read by saveFile to reopen that file.
     */
    private String fileName = null;
    /**
     * Levels below the roots list: 0 while roots are shown and 1 inside a root. At depth 1 the ..
     * entry returns to showRoots instead of trimming currentFolder.
     */
    private long folderDepth = 0;

    private Form mainForm;
    private StringItem welcomeItem;
    private StringItem introItem;
    private List unitsList;
    private Form userForm;
    private TextField heightField;
    private TextField targetWeightField;
    private Spacer userSpacer;
    private StringItem userHintItem;
    private Form enterForm;
    private TextField weightField;
    private DateField measureTimeField;
    private Form viewForm;
    private StringItem viewWeightItem;
    private StringItem viewDateItem;
    private Form reportForm;
    private StringItem latestItem;
    private StringItem startingItem;
    private StringItem weightChangeItem;
    private StringItem daysBetweenItem;
    private StringItem changePerWeekItem;
    private StringItem startBmiItem;
    private StringItem currentBmiItem;
    private StringItem toTargetItem;
    private StringItem goalDateItem;
    private StringItem goalDaysItem;
    private Spacer reportSpacer1;
    private Spacer reportSpacer2;
    private Spacer reportSpacer3;
    private StringItem weightHeadItem;
    private StringItem bmiHeadItem;
    /**
     * Confirmation alert shown over the view form; its own OK and Cancel commands arrive in the
     * deleteAlert branch of commandAction.
     */
    private Alert deleteAlert;
    private Alert entryInvalidAlert;
    private Alert userInvalidAlert;
    // the following file export components will only be used if FileConnection is supported
    private List folderList;
    /**
     * Outcome alerts for saveFile and a shared error alert whose title and text each caller sets
     * before the user sees them.
     */
    private Alert saveFailedAlert;
    private Alert savedAlert;
    private Alert errorAlert;
    private TextBox fileNameBox;


    private Command exitCommand;
    private Command prefsCommand;
    private Command unitsOkCommand;
    private Command cancelCommand;
    private Command userInfoCommand;
    private Command userOkCommand;
    private Command userCancelCommand;
    private Command newEntryCommand;
    private Command enterCancelCommand;
    private Command enterOkCommand;
    private Command firstCommand;
    private Command viewCommand;
    private Command lastCommand;
    private Command deleteCommand;
    private Command prevCommand;
    private Command nextCommand;
    private Command backCommand;
    private Command viewOkCommand;
    private Command reportCommand;
    private Command reportOkCommand;
    private Command deleteCancelCommand;
    private Command deleteOkCommand;
    private Command unitsCancelCommand;
    private Command graphCommand;
    // the following only used when exporting to file
    private Command folderCancelCommand;
    private Command folderSaveCommand;
    private Command exportCommand;
    private Command folderOpenCommand;
    private Command fileBackCommand;
    private Command fileCancelCommand;
    private Command fileOkCommand;

    private Ticker folderTicker;

    /**
     * Called from startApp only after Prefs, UserInfo and DataStore exist, because the main form's
     * commands read all three.
     */
    public void startMIDlet() {
        switchDisplayable(null, getFormMain());
    }

    /**
     * Nothing is recreated on resume; every field and screen from the first start is kept.
     */
    public void resumeMIDlet() {
    }

    /**
     * With an alert, the two-argument setCurrent shows it first and moves on to nextDisplayable
     * once it is dismissed. The alerts built here use Alert.FOREVER, so the user must dismiss
     * them.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();

        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Dispatches on screen identity first. The final else branch receives every displayable not
     * listed above, which here means the GraphCanvas, so graph commands are recognised only in
     * that branch.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == deleteAlert) {
            if (command == deleteCancelCommand) {
                switchDisplayable(null, getFormView());
            } else if (command == deleteOkCommand) {
                delRecord();
            }

        } else if (displayable == enterForm) {
            if (command == enterCancelCommand) {
                switchDisplayable(null, getFormMain());
            } else if (command == enterOkCommand) {
                saveEntry();
            }

        } else if (displayable == mainForm) {
            if (command == newEntryCommand) {
                // The form is fetched before its fields are touched, because getFormEnter is what
                // creates weightField and measureTimeField on first use.
                switchDisplayable(null, getFormEnter());
                if (prefs.isMetric()) {
                    weightField.setLabel("Weight (kg):");
                } else {
                    weightField.setLabel("Weight (lb):");
                }
                // The enter form is reused, so each new entry clears the previous weight and
                // resets the time to now.
                weightField.setString(null);
                measureTimeField.setDate(new Date(System.currentTimeMillis()));
            } else if (command == exitCommand) {
                exitMIDlet();
            } else if (command == exportCommand) {
                // getListFolder must run before showRoots, which fills folderList directly and
                // would find it null on the first export.
                switchDisplayable(null, getListFolder());
                showRoots();
            } else if (command == prefsCommand) {
                switchDisplayable(null, getUnitsList());
                // Preselects the row for the stored preference. Index 0 is kgs/cm and index 1 is
                // lb/inches, matching the append order in getUnitsList.
                if (prefs.isMetric()) {
                    unitsList.setSelectedIndex(0, true);
                } else {
                    unitsList.setSelectedIndex(1, true);
                }
            } else if (command == reportCommand) {
                // The report form is built before the calculation so that its StringItems exist
                // when their text is set below.
                switchDisplayable(null, getFormReport());
                records = store.enumerateSorted();
                double weightDiff;
                double latestWeight;
                double firstWeight;

                // The report needs at least two entries. The first and last ids in the enumeration
                // serve as the starting and latest weights.
                if (records.numRecords() > 1) {
                    records.reset();
                    try {
                        currentRecordId = records.nextRecordId();
                    } catch (InvalidRecordIDException e) {
                        e.printStackTrace();
                    }
                    WeightEntry firstEntry = store.loadEntry(currentRecordId);
                    try {
                        // Walks to the end so that currentRecordId holds the last entry's id; the
                        // enumeration can only be read forwards from reset to get there.
                        while (records.hasNextElement()) {
                            currentRecordId = records.nextRecordId();
                        }
                    } catch (InvalidRecordIDException e) {
                        e.printStackTrace();
                    }
                    WeightEntry lastEntry = store.loadEntry(currentRecordId);

                    // Weights appear in the preferred unit, and weightDiff, avgChange and toGo
                    // inherit that unit. For example, a first entry of 80.0 and a last of 78.0
                    // give a change of -2.0.
                    if (prefs.isMetric()) {
                        firstWeight = firstEntry.getWeight();
                        latestWeight = lastEntry.getWeight();
                        weightDiff = latestWeight - firstWeight;
                        startingItem.setText(Double.toString(firstWeight) + "kg");
                        latestItem.setText(Double.toString(latestWeight) + "kg");
                        weightChangeItem.setText(Double.toString(round2(weightDiff)) + "kg");
                    } else {
                        firstWeight = firstEntry.getWeightLb();
                        latestWeight = lastEntry.getWeightLb();
                        weightDiff = latestWeight - firstWeight;
                        startingItem.setText(Double.toString(firstWeight) + "lb");
                        latestItem.setText(Double.toString(latestWeight) + "lb");
                        weightChangeItem.setText(Double.toString(round2(weightDiff)) + "lb");
                    }
                    long firstDate = firstEntry.date.getTime();
                    long secondDate = lastEntry.date.getTime();
                    long diff = secondDate - firstDate;

                    // Converts the millisecond span to days and weeks. Entries 14 days apart span
                    // 1,209,600,000 ms, which gives 14.0 days and 2.0 weeks.
                    double diffSeconds = diff / 1000.0;
                    double diffMinutes = diffSeconds / 60.0;
                    double diffHours = diffMinutes / 60.0;
                    double diffDays = diffHours / 24.0;
                    double diffWeeks = diffDays / 7.0;
                    daysBetweenItem.setText(Double.toString(round1(diffDays)));
                    // Average change per week, negative while losing: a change of -2.0 over 2.0
                    // weeks gives -1.0.
                    double avgChange = weightDiff / diffWeeks;
                    if (prefs.isMetric()) {
                        changePerWeekItem.setText(Double.toString(round2(avgChange)) + "kg");
                    } else {
                        changePerWeekItem.setText(Double.toString(round2(avgChange)) + "lb");
                    }
                    // BMI always uses getWeight and getHeight, not the imperial getters, with
                    // height divided by 100. A height of 180 and a weight of 81 give 81 / (1.8 *
                    // 1.8) = 25.0. A height of 0, which saveUser stores for an empty field, shows
                    // Set Height instead.
                    if (userInfo.getHeight() > 0) {
                        double firstBMI = firstEntry.getWeight() / ((userInfo.getHeight() / 100) * (userInfo.getHeight() / 100));
                        double currentBMI = lastEntry.getWeight() / ((userInfo.getHeight() / 100) * (userInfo.getHeight() / 100));
                        startBmiItem.setText(Double.toString(round2(firstBMI)));
                        currentBmiItem.setText(Double.toString(round2(currentBMI)));
                    } else {
                        startBmiItem.setText("Set Height");
                        currentBmiItem.setText("Set Height");
                    }
                    // A target of 0, stored when the field was left empty, counts as unset and
                    // fills all three goal lines with Set Target.
                    if (userInfo.getWeight() > 0) {
                        double toGo;
                        if (prefs.isMetric()) {
                            // toGo is positive while the latest weight is still above the target,
                            // and negative once it is below.
                            toGo = latestWeight - userInfo.getWeight();
                            toTargetItem.setText(Double.toString(round2(toGo)) + "kg");
                        } else {
                            toGo = latestWeight - userInfo.getWeightLb();
                            toTargetItem.setText(Double.toString(round2(toGo)) + "lb");
                        }
                        // remaining amount divided by the average daily change
                        double daysToGo = toGo / (-avgChange / 7);
                        // With 3.0 to go and avgChange -1.0 per week, the divisor is 1/7 per day
                        // and daysToGo is 21.0. A negative result means the trend points away from
                        // the target, for example still above it while gaining, so both the days
                        // and the date lines show a placeholder.
                        if (daysToGo < 0) {
                            goalDaysItem.setText("Infinite");
                        } else {
                            goalDaysItem.setText(Double.toString(round1(daysToGo)));
                        }
                        if (daysToGo < 0) {
                            goalDateItem.setText("N/A");
                        } else {
                            long finalDate;

                            // A new Calendar replaces the shared field here; formatDate then
                            // reuses this instance.
                            calendar = Calendar.getInstance();
                            // Rounds the days up and adds them to the latest entry's time. For
                            // example, 20.3 days becomes 21, which adds 21 * 86,400,000 =
                            // 1,814,400,000 ms.
                            finalDate = secondDate + (long) (Math.ceil(daysToGo) * 24 * 60 * 60 * 1000);
                            calendar.setTime(new Date(finalDate));
                            // Calendar.MONTH counts from 0, hence the +1 in the day/month/year
                            // text.
                            goalDateItem.setText(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
                        }
                    } else {
                        toTargetItem.setText("Set Target");
                        goalDaysItem.setText("Set Target");
                        goalDateItem.setText("Set Target");
                    }

                } else {
                    // With zero or one entries, the first line carries the message and every other
                    // report line is cleared.
                    startingItem.setText("Not enough data!");
                    latestItem.setText(null);
                    daysBetweenItem.setText(null);
                    weightChangeItem.setText(null);
                    changePerWeekItem.setText(null);
                    startBmiItem.setText(null);
                    currentBmiItem.setText(null);
                    toTargetItem.setText(null);
                    goalDateItem.setText(null);
                    goalDaysItem.setText(null);
                    return;
                }
                // Frees the report's enumeration; the next command that needs one replaces the
                // field with a new one.
                records.destroy();

            } else if (command == userInfoCommand) {
                switchDisplayable(null, getFormUser());
                // The fields show UserInfo values through the getters for the current unit, with
                // matching labels; validateUserInfo stores the edited text back through the
                // setters for that same unit.
                if (prefs.isMetric()) {
                    targetWeightField.setLabel("Target Weight (kg):");
                    targetWeightField.setString(Double.toString(userInfo.getWeight()));
                    heightField.setLabel("Height (cm):");
                    heightField.setString(Double.toString(userInfo.getHeight()));
                } else {
                    targetWeightField.setLabel("Target Weight (lb):");
                    targetWeightField.setString(Double.toString(userInfo.getWeightLb()));
                    heightField.setLabel("Height (in):");
                    heightField.setString(Double.toString(userInfo.getHeightIn()));
                }
            } else if (command == viewCommand) {
                switchDisplayable(null, getFormView());
                if (prefs.isMetric()) {
                    viewWeightItem.setLabel("Weight (kg):");
                } else {
                    viewWeightItem.setLabel("Weight (lb):");
                }
                // A fresh enumeration is made each time the view opens, so entries added since the
                // last visit appear. moveFirst needs both this and the form's items, which
                // getFormView has just created.
                records = store.enumerateSorted();
                moveFirst();
            }
        } else if (displayable == reportForm) {
            if (command == graphCommand) {
                showGraph();
            } else if (command == reportOkCommand) {
                switchDisplayable(null, getFormMain());
            }
        } else if (displayable == userForm) {
            if (command == userCancelCommand) {
                switchDisplayable(null, getFormMain());
            } else if (command == userOkCommand) {
                saveUser();
            }

        } else if (displayable == viewForm) {
            if (command == deleteCommand) {
                // The delete alert sits over the view form, so Cancel returns there and OK runs
                // delRecord.
                switchDisplayable(getAlertDelete(), getFormView());
            } else if (command == firstCommand) {
                moveFirst();
            } else if (command == lastCommand) {
                moveLast();
            } else if (command == nextCommand) {
                moveNext();
            } else if (command == viewOkCommand) {
                // Releases the enumeration on leaving the view; opening View Data again creates a
                // new one.
                records.destroy();
                switchDisplayable(null, getFormMain());
            } else if (command == prevCommand) {
                movePrev();
            }
        } else if (displayable == folderList) { // file folder selection screens only used when exporting to file
            // This list's select command is replaced by Open in getListFolder, so choosing a row
            // arrives as folderOpenCommand.
            if (command == List.SELECT_COMMAND) {
                listFolderAction();
            } else if (command == folderCancelCommand) {
                switchDisplayable(null, getFormMain());
            } else if (command == folderSaveCommand) {
                // Saves into the highlighted folder, not into the one being listed. The .. row
                // cannot be a target, so Save on it does nothing.
                String selected;
                selected = folderList.getString(folderList.getSelectedIndex());
                if (!selected.equals("..")) {
                    targetFolder = currentFolder + selected;
                    switchDisplayable(null, getTextBoxFile());
                }
            } else if (command == folderOpenCommand) {
                String name;
                name = folderList.getString(folderList.getSelectedIndex());
                System.out.println(name);
                // .. moves up one level. At depth 1 the parent is the roots list, which is rebuilt
                // from FileSystemRegistry rather than listed as a folder.
                if (name.equals("..")) {
                    // cd ..
                    if (folderDepth == 1) {
                        // at root of device
                        showRoots();
                    } else {
                        try {
                            FileConnection folderConnection;
                            FileConnection fileC2;
                            Enumeration listEnum;
                            String fileStr;

                            folderDepth--;
                            int lastSlash = currentFolder.lastIndexOf('/', currentFolder.length() - 2);
                            currentFolder = currentFolder.substring(0, lastSlash + 1);
                            // Each folder listing starts with .. so the user can go back up. Only
                            // names whose connection reports isDirectory are added, so files are
                            // never offered as targets.
                            folderList.deleteAll();
                            folderList.append("..", null);
                            // The folder's names are read and its connection is closed before each
                            // entry is probed through a connection of its own.
                            folderConnection = (FileConnection) Connector.open(currentFolder);
                            listEnum = folderConnection.list();
                            folderConnection.close();
                            while (listEnum.hasMoreElements()) {
                                fileStr = (String) listEnum.nextElement();
                                fileC2 = (FileConnection) Connector.open(currentFolder + fileStr);
                                if (fileC2.isDirectory()) {
                                    folderList.append(fileStr, null);
                                }
                                fileC2.close();
                            }
                        } catch (IOException e) {
                            // The shared errorAlert also carries other messages, so its title and
                            // text are set for this case each time.
                            switchDisplayable(getAlertGeneral(), getListFolder());
                            errorAlert.setTitle("Error:");
                            errorAlert.setString("Permission Denied");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // cd folder
                    try {
                        FileConnection folderConnection;
                        FileConnection fileC2;
                        Enumeration listEnum;
                        String fileStr;

                        // The folder is opened before currentFolder and folderDepth change, so a
                        // failure while opening leaves the position as it was.
                        folderConnection = (FileConnection) Connector.open(currentFolder + name);
                        currentFolder = currentFolder + name;
                        folderDepth++;
                        folderList.deleteAll();
                        folderList.append("..", null);
                        listEnum = folderConnection.list();
                        folderConnection.close();
                        while (listEnum.hasMoreElements()) {
                            fileStr = (String) listEnum.nextElement();
                            fileC2 = (FileConnection) Connector.open(currentFolder + fileStr);
                            if (fileC2.isDirectory()) {
                                folderList.append(fileStr, null);
                            }
                            fileC2.close();
                        }
                    } catch (Exception e) {
                        // Catches any Exception, not just IOException, so any failure while
                        // listing shows the permission message over the folder list.
                        switchDisplayable(getAlertGeneral(), getListFolder());
                        errorAlert.setTitle("Error:");
                        errorAlert.setString("Permission Denied");
                        System.out.println(e.getMessage());
                    }
                }
            }
        } else if (displayable == fileNameBox) { // file name entry screen only used when exporting to file
            if (command == fileBackCommand) {
                switchDisplayable(null, getListFolder());
            } else if (command == fileOkCommand) {
                String txt = fileNameBox.getString();
                // An empty name is ignored and the text box stays on screen.
                if (txt.length() > 0) {
                    try {
                        // The path is the folder chosen with Save plus the typed name. An existing
                        // file is never overwritten; the user is sent back to the text box to
                        // choose another name.
                        fileConnection = (FileConnection) Connector.open(targetFolder + txt);
                        if (!fileConnection.exists()) {
                            // create makes the empty file that saveFile reopens for writing, and
                            // fileName is recorded only after create succeeds.
                            fileConnection.create();
                            fileName = txt;
                            saveFile();
                        } else {
                            switchDisplayable(getAlertGeneral(), getTextBoxFile());
                            errorAlert.setTitle("Error:");
                            errorAlert.setString("File exists, please choose another name");
                        }
                    } catch (IOException e) {
                        switchDisplayable(getAlertGeneral(), getTextBoxFile());
                        errorAlert.setTitle("Error:");
                        errorAlert.setString(e.getMessage());
                        e.printStackTrace();
                    }
                }
                return;
            }
        } else if (displayable == unitsList) {
            // The select command of this list is unitsOkCommand, so choosing a row reaches
            // savePrefs directly.
            if (command == List.SELECT_COMMAND) {
                unitsListAction();
            } else if (command == unitsCancelCommand) {
                switchDisplayable(null, getFormMain());
            } else if (command == unitsOkCommand) {
                savePrefs();
            }
        } else {
            // Everything from here on handles the GraphCanvas commands created in showGraph.
            if (command == graphOkCommand) {
                switchDisplayable(null, getFormReport());
            } else if (command == hideFitCommand || command == showFitCommand) {
                toggleLOBF();
            } else if (command == viewMonthCommand) {
                // Month view swaps View Month for View All and adds Next and Previous to step
                // between months. View All reverses this, so only one of the two view commands is
                // on the canvas at a time.
                graph.removeCommand(viewMonthCommand);
                graph.addCommand(viewAllCommand);
                graph.addCommand(graphNextCommand);
                graph.addCommand(graphPrevCommand);
                graph.setMonthView(true);
            } else if (command == viewAllCommand) {
                graph.removeCommand(viewAllCommand);
                graph.removeCommand(graphNextCommand);
                graph.removeCommand(graphPrevCommand);
                graph.addCommand(viewMonthCommand);
                graph.setMonthView(false);
            } else if (command == graphPrevCommand) {
                graph.previousMonth();
            } else if (command == graphNextCommand) {
                graph.nextMonth();
            }
        }
    }

    /**
     * @return The main form
     */
    public Form getFormMain() {
        if (mainForm == null) {
            mainForm = new Form("Weight Track", new Item[]{getWelcomeItem(), getIntroItem()});
            // Priorities order the menu from New Entry (0) through Progress Report, View Data,
            // User Info, Preferences and Export to Exit (6); lower values come first.
            mainForm.addCommand(getExitCommand());
            mainForm.addCommand(getPrefsCommand());
            mainForm.addCommand(getUserCommand());
            mainForm.addCommand(getEnterCommand());
            mainForm.addCommand(getViewCommand());
            mainForm.addCommand(getReportCommand());
            mainForm.addCommand(getExportCommand());
            mainForm.setCommandListener(this);
            // check if file connection is supported, if not remove export to file command
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                // Reached when the system property for the FileConnection API version is null,
                // meaning that the optional API is absent; the export screens then become
                // unreachable.
                mainForm.removeCommand(exportCommand);
            }
        }
        return mainForm;
    }

    /**
     * @return the title string item
     */
    public StringItem getWelcomeItem() {
        if (welcomeItem == null) {
            welcomeItem = new StringItem("Welcome to OblaLio", null);
            // Centred on its own line above the instructions.
            welcomeItem.setLayout(Item.LAYOUT_CENTER |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return welcomeItem;
    }

    /**
     * @return the instructions string item
     */
    public StringItem getIntroItem() {
        if (introItem == null) {
            introItem = new StringItem("", "This application will help you to track your weight over time.\n\n" +
                    "First you should set your units preferences, then enter your height and target weight.\n\n" +
                    "You can then store your weight measurements and view your progress as a report or graph.\n\n" +
                    "This can help you assess your diet by showing if you are getting nearer to your target weight.");
        }
        return introItem;
    }

    /**
     * @return the exit command
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            // Highest priority value on the main form, so Exit sorts last among its commands.
            exitCommand = new Command("Exit", Command.EXIT, 6);
        }
        return exitCommand;
    }

    /**
     * @return the units selection list
     */
    public List getUnitsList() {
        if (unitsList == null) {
            // An implicit list has no separate selection step, so its select command stands for
            // picking a row.
            unitsList = new List("Select Units:", Choice.IMPLICIT);
            unitsList.append("kgs/cm", null);
            unitsList.append("lb/inches", null);
            unitsList.addCommand(getUnitsOkCommand());
            unitsList.addCommand(getUnitsCancelCommand());
            unitsList.setCommandListener(this);
            // Picking a row fires unitsOkCommand and saves at once.
            unitsList.setSelectCommand(getUnitsOkCommand());
            // Defaults to kgs/cm; the Preferences command resets the selection from the stored
            // choice each time the list opens.
            unitsList.setSelectedFlags(new boolean[]{true, false});
        }
        return unitsList;
    }

    /**
     * Units list action
     */
    public void unitsListAction() {
        String selectedString;

        selectedString = getUnitsList().getString(getUnitsList().getSelectedIndex());
        if (selectedString != null) {
            if (selectedString.equals("kgs/cm")) {
            } else if (selectedString.equals("lb/inches")) {
            }
        }
    }

    /**
     * @return the preferences command
     */
    public Command getPrefsCommand() {
        if (prefsCommand == null) {
            prefsCommand = new Command("Preferences", Command.SCREEN, 4);
        }
        return prefsCommand;
    }

    /**
     * @return the OK command for the units list
     */
    public Command getUnitsOkCommand() {
        if (unitsOkCommand == null) {
            unitsOkCommand = new Command("Ok", Command.OK, 0);
        }
        return unitsOkCommand;
    }

    /**
     * @return the cancel command
     */
    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Save the user preference and return to the main menu
     */
    public void savePrefs() {
        // Row 0 is kgs/cm, so any other row selects imperial. The preference is saved before
        // returning, so later screens read the new unit.
        if (unitsList.getSelectedIndex() == 0) {
            prefs.setMetric(true); // metric enabled
        } else {
            prefs.setMetric(false);
        }
        prefs.save();
        switchDisplayable(null, getFormMain());
    }

    /**
     * @return the user info form
     */
    public Form getFormUser() {
        if (userForm == null) {
            // Hint first, then the target weight and height fields whose labels commandAction sets
            // for the current unit.
            userForm = new Form("User Info", new Item[]{getUserHintItem(), getUserSpacer(), getTfTargetWeight(), getTfHeight()});
            userForm.addCommand(getUserOkCommand());
            userForm.addCommand(getUserCancelCommand());
            userForm.setCommandListener(this);
        }
        return userForm;
    }

    /**
     * @return the user info instructions string item
     */
    public StringItem getUserHintItem() {
        if (userHintItem == null) {
            userHintItem = new StringItem("", "Enter information here to enable weight loss analysis");
        }
        return userHintItem;
    }

    /**
     * @return the spacer
     */
    public Spacer getUserSpacer() {
        if (userSpacer == null) {
            // A 16 by 1 spacer separating the hint from the fields.
            userSpacer = new Spacer(16, 1);
        }
        return userSpacer;
    }

    /**
     * @return the target weight field
     */
    public TextField getTfTargetWeight() {
        if (targetWeightField == null) {
            // DECIMAL restricts typing to a decimal number, but text that still does not parse is
            // caught in saveUser.
            targetWeightField = new TextField("Target Weight:", null, 32, TextField.DECIMAL);
        }
        return targetWeightField;
    }

    /**
     * @return the user info command
     */
    public Command getUserCommand() {
        if (userInfoCommand == null) {
            userInfoCommand = new Command("User Info", Command.SCREEN, 3);
        }
        return userInfoCommand;
    }

    /**
     * @return the height field
     */
    public TextField getTfHeight() {
        if (heightField == null) {
            heightField = new TextField("Height:", null, 32, TextField.DECIMAL);
        }
        return heightField;
    }

    /**
     * save the user info
     */
    public void saveUser() {
        double tWeight;
        double height;
        // Empty fields are written back as 0.0 before parsing, so leaving one blank stores 0,
        // which the report treats as unset.
        if (targetWeightField.size() == 0) {
            targetWeightField.setString("0.0");
        }
        if (heightField.size() == 0) {
            heightField.setString("0.0");
        }
        try {
            tWeight = Double.valueOf(targetWeightField.getString()).doubleValue();
            height = Double.valueOf(heightField.getString()).doubleValue();
        } catch (NumberFormatException e) {
            // a lone sign or point is no number
            tWeight = -1.0;
            height = -1.0;
        }
        // Zero passes; only negative values or text that does not parse set invalid, and
        // validateUserInfo then either saves or shows the alert.
        if (tWeight < 0.0 || height < 0.0) {
            invalid = true;
        } else {
            invalid = false;
        }
        validateUserInfo();
    }

    /**
     * validate the data entry
     */
    public void saveEntry() {
        double check;
        // Unlike saveUser, both an empty field and a weight of 0 are invalid; only a strictly
        // positive number passes.
        if (weightField.size() > 0) {
            try {
                check = Double.parseDouble(weightField.getString());
            } catch (NumberFormatException e) {
                // a lone sign or point is no number
                check = 0;
            }
            if (check > 0) {
                invalid = false;
            } else {
                invalid = true;
            }
        } else {
            invalid = true;
        }
        validateEnter();
    }

    /**
     * display the first record in the list of records
     */
    public void moveFirst() {
        // Resets the enumeration and shows its first entry. On an empty store it clears both items
        // and sets currentRecordId to -1, so a later delete removes nothing.
        records.reset();
        if (records.hasNextElement()) {
            try {
                currentRecordId = records.nextRecordId();
                currentEntry = store.loadEntry(currentRecordId);
                viewDateItem.setText(formatDate(currentEntry.date));
                // The stored entry is shown through the getter for the preferred unit, so changing
                // the unit changes what is displayed, not what is stored.
                if (prefs.isMetric()) {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeight()));
                } else {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeightLb()));
                }
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            }
        } else {
            currentRecordId = -1;
            viewDateItem.setText(null);
            viewWeightItem.setText(null);
        }
    }

    /**
     * return the Enter weight form
     */
    public Form getFormEnter() {
        if (enterForm == null) {
            // The date field comes first and the weight field second.
            enterForm = new Form("Record Weight", new Item[]{getDfMeasureTime(), getTfEnterWeight()});
            enterForm.addCommand(getEnterOkCommand());
            enterForm.addCommand(getEnterCancelCommand());
            enterForm.setCommandListener(this);
        }
        return enterForm;
    }

    /**
     * return the view record form
     */
    public Form getFormView() {
        if (viewForm == null) {
            // Date and weight items that the move methods fill in.
            viewForm = new Form("View Data", new Item[]{getSiViewTime(), getSiViewWeight()});
            viewForm.addCommand(getFirstCommand());
            viewForm.addCommand(getPrevCommand());
            viewForm.addCommand(getNextCommand());
            viewForm.addCommand(getLastCommand());
            viewForm.addCommand(getDelCommand());
            viewForm.addCommand(getViewOkCommand());
            viewForm.setCommandListener(this);
        }
        return viewForm;
    }

    /**
     * return the Ok command for the user info form
     */
    public Command getUserOkCommand() {
        if (userOkCommand == null) {
            userOkCommand = new Command("Ok", Command.OK, 0);
        }
        return userOkCommand;
    }

    /**
     * return the cancel command for the user info form
     */
    public Command getUserCancelCommand() {
        if (userCancelCommand == null) {
            userCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return userCancelCommand;
    }

    /**
     * return the enter weight command
     */
    public Command getEnterCommand() {
        if (newEntryCommand == null) {
            newEntryCommand = new Command("New Entry", Command.SCREEN, 0);
        }
        return newEntryCommand;
    }

    /**
     * return the Ok command
     */
    public Command getEnterOkCommand() {
        if (enterOkCommand == null) {
            enterOkCommand = new Command("Ok", Command.OK, 0);
        }
        return enterOkCommand;
    }

    /**
     * return the cancel command
     */
    public Command getEnterCancelCommand() {
        if (enterCancelCommand == null) {
            enterCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return enterCancelCommand;
    }

    /**
     * return the view command
     */
    public Command getViewCommand() {
        if (viewCommand == null) {
            viewCommand = new Command("View Data", Command.SCREEN, 2);
        }
        return viewCommand;
    }

    /**
     * return the view first record command
     */
    public Command getFirstCommand() {
        if (firstCommand == null) {
            firstCommand = new Command("First", Command.SCREEN, 0);
        }
        return firstCommand;
    }

    /**
     * return the view previous record command
     */
    public Command getPrevCommand() {
        if (prevCommand == null) {
            prevCommand = new Command("Previous", Command.SCREEN, 0);
        }
        return prevCommand;
    }

    /**
     * return the view next record command
     */
    public Command getNextCommand() {
        if (nextCommand == null) {
            nextCommand = new Command("Next", Command.SCREEN, 0);
        }
        return nextCommand;
    }

    /**
     * return the view last record command
     */
    public Command getLastCommand() {
        if (lastCommand == null) {
            lastCommand = new Command("Last", Command.SCREEN, 0);
        }
        return lastCommand;
    }

    /**
     * return the delete record command
     */
    public Command getDelCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Delete", Command.SCREEN, 0);
        }
        return deleteCommand;
    }

    /**
     * return the back command
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * return the Ok command
     */
    public Command getViewOkCommand() {
        if (viewOkCommand == null) {
            viewOkCommand = new Command("Ok", Command.OK, 0);
        }
        return viewOkCommand;
    }

    /**
     * view the previous record in the list of records
     */
    public void movePrev() {
        // Does nothing when the enumeration reports no previous element, so the screen keeps the
        // entry it already shows.
        if (records.hasPreviousElement()) {
            try {
                currentRecordId = records.previousRecordId();
                currentEntry = store.loadEntry(currentRecordId);
                viewDateItem.setText(formatDate(currentEntry.date));
                if (prefs.isMetric()) {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeight()));
                } else {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeightLb()));
                }
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * display the next view in the list of records
     */
    public void moveNext() {
        // Does nothing when the enumeration has no next element, so the last entry stays on
        // screen.
        if (records.hasNextElement()) {
            try {
                currentRecordId = records.nextRecordId();
                currentEntry = store.loadEntry(currentRecordId);
                viewDateItem.setText(formatDate(currentEntry.date));
                if (prefs.isMetric()) {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeight()));
                } else {
                    viewWeightItem.setText(Double.toString(currentEntry.getWeightLb()));
                }
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * display the last record in the list of records
     */
    public void moveLast() {
        // Walks the whole enumeration from the start to reach the last id. This leaves the
        // position at the end, so Next does nothing until another move. An empty enumeration
        // leaves the screen unchanged.
        if (records.numRecords() > 0) {
            records.reset();
            while (records.hasNextElement()) {
                try {
                    currentRecordId = records.nextRecordId();
                } catch (InvalidRecordIDException e) {
                    e.printStackTrace();
                }
            }
            currentEntry = store.loadEntry(currentRecordId);
            viewDateItem.setText(formatDate(currentEntry.date));
            if (prefs.isMetric()) {
                viewWeightItem.setText(Double.toString(currentEntry.getWeight()));
            } else {
                viewWeightItem.setText(Double.toString(currentEntry.getWeightLb()));
            }
        }
    }

    /**
     * delete the current record
     */
    public void delRecord() {
        // Deletes only while an entry is shown. The database is opened, and created if missing,
        // under the same name validateEnter uses, when DataStore has not opened it yet.
        if (currentRecordId >= 0) {
            try {
                if (store.db == null) {
                    store.db = RecordStore.openRecordStore("dbData", true);
                }
                store.db.deleteRecord(currentRecordId);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        // rebuild the list of entries
        records.rebuild();
        // reset the view to the first record in the list
        moveFirst();
        // The confirmation alert was the current screen, so the view form is shown again, now with
        // the first remaining entry.
        switchDisplayable(null, getFormView());
    }


    /**
     * @return the progress report form
     */
    public Form getFormReport() {
        if (reportForm == null) {
            // Items appear in three groups: the weights, days and changes; the BMI values; then
            // the target and goal lines, separated by spacers.
            reportForm = new Form("Progress Report", new Item[]{getWeightHeadItem(), getSiProgInitial(), getSiProgLast(), getReportSpacer1(), getSiProgDays(), getSiProgWtChange(), getSiProgChangeWk(), getReportSpacer2(), getBmiHeadItem(), getSiProgStartBMI(), getSiProgCurrentBMI(), getReportSpacer3(), getSiProgToLose(), getSiProgGoalDays(), getSiProgGoalDate()});
            reportForm.addCommand(getReportOkCommand());
            reportForm.addCommand(getGraphCommand());
            reportForm.setCommandListener(this);
        }
        return reportForm;
    }

    /**
     * return the Ok command
     */
    public Command getReportOkCommand() {
        if (reportOkCommand == null) {
            reportOkCommand = new Command("Ok", Command.OK, 0);
        }
        return reportOkCommand;
    }

    /**
     * return the progress report command
     */
    public Command getReportCommand() {
        if (reportCommand == null) {
            reportCommand = new Command("Progress Report", Command.SCREEN, 1);
        }
        return reportCommand;
    }

    /**
     * @return the delete confirmation alert
     */
    public Alert getAlertDelete() {
        if (deleteAlert == null) {
            // Has no timeout, so it stays until the user picks OK or Cancel.
            deleteAlert = new Alert("Confirm", "Delete the selected record?", null, AlertType.CONFIRMATION);
            deleteAlert.addCommand(getDeleteOkCommand());
            deleteAlert.addCommand(getDeleteCancelCommand());
            deleteAlert.setCommandListener(this);
            deleteAlert.setTimeout(Alert.FOREVER);
        }
        return deleteAlert;
    }

    /**
     * @return the Ok command for the delete record alert
     */
    public Command getDeleteOkCommand() {
        if (deleteOkCommand == null) {
            deleteOkCommand = new Command("Ok", Command.OK, 0);
        }
        return deleteOkCommand;
    }

    /**
     * @return the Cancel command for the delete record alert
     */
    public Command getDeleteCancelCommand() {
        if (deleteCancelCommand == null) {
            deleteCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return deleteCancelCommand;
    }

    /**
     * @return the measuurement time date field
     */
    public DateField getDfMeasureTime() {
        if (measureTimeField == null) {
            // DATE_TIME lets the user adjust both the day and the time of the measurement.
            measureTimeField = new DateField("Measurement Time:", DateField.DATE_TIME);
            measureTimeField.setDate(new Date(System.currentTimeMillis()));
        }
        return measureTimeField;
    }

    /**
     * @return the text entry field
     */
    public TextField getTfEnterWeight() {
        if (weightField == null) {
            weightField = new TextField("Weight:", null, 32, TextField.DECIMAL);
        }
        return weightField;
    }

    /**
     * @return the weight entry time/date string item
     */
    public StringItem getSiViewTime() {
        if (viewDateItem == null) {
            viewDateItem = new StringItem("Date:", null);
            viewDateItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return viewDateItem;
    }

    /**
     * @return the weight entry string item
     */
    public StringItem getSiViewWeight() {
        if (viewWeightItem == null) {
            viewWeightItem = new StringItem("Weight:", null);
            viewWeightItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return viewWeightItem;
    }

    /**
     * @return the first weight entry recorded into the application
     */
    public StringItem getSiProgInitial() {
        if (startingItem == null) {
            startingItem = new StringItem("Starting:", null);
            startingItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return startingItem;
    }

    /**
     * @return the most recent weight entry in the application
     */
    public StringItem getSiProgLast() {
        if (latestItem == null) {
            latestItem = new StringItem("Latest:", null);
            latestItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return latestItem;
    }

    /**
     * @return the num days between the first and last weight entry
     */
    public StringItem getSiProgDays() {
        if (daysBetweenItem == null) {
            daysBetweenItem = new StringItem("Days Between:", null);
            daysBetweenItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return daysBetweenItem;
    }

    /**
     * @return the weight change from the first to last weight entry
     */
    public StringItem getSiProgWtChange() {
        if (weightChangeItem == null) {
            weightChangeItem = new StringItem("Weight Change:", null);
            weightChangeItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return weightChangeItem;
    }

    /**
     * @return the average change over one week
     */
    public StringItem getSiProgChangeWk() {
        if (changePerWeekItem == null) {
            changePerWeekItem = new StringItem("Average Change per Week:", null);
            changePerWeekItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return changePerWeekItem;
    }

    /**
     * @return the BMI when the user started the program
     */
    public StringItem getSiProgStartBMI() {
        if (startBmiItem == null) {
            startBmiItem = new StringItem("Starting BMI:", null);
            startBmiItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return startBmiItem;
    }

    /**
     * @return the current BMI
     */
    public StringItem getSiProgCurrentBMI() {
        if (currentBmiItem == null) {
            currentBmiItem = new StringItem("Current BMI:", null);
            currentBmiItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return currentBmiItem;
    }

    /**
     * @return the amount still to lose to meet target weight
     */
    public StringItem getSiProgToLose() {
        if (toTargetItem == null) {
            toTargetItem = new StringItem("To Target:", null);
            toTargetItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return toTargetItem;
    }

    /**
     * @return the date that the user will meet target weight
     */
    public StringItem getSiProgGoalDate() {
        if (goalDateItem == null) {
            goalDateItem = new StringItem("Goal Date:", null);
            goalDateItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return goalDateItem;
    }

    /**
     * @return the num days that will pass until the user meets thier target weight
     */
    public StringItem getSiProgGoalDays() {
        if (goalDaysItem == null) {
            goalDaysItem = new StringItem("Days to Goal:", null);
            goalDaysItem.setLayout(Item.LAYOUT_LEFT |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return goalDaysItem;
    }

    /**
     * @return the units list cancel command
     */
    public Command getUnitsCancelCommand() {
        if (unitsCancelCommand == null) {
            unitsCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return unitsCancelCommand;
    }

    /**
     * save the entered user information if valid, otherwise show an error
     */
    public void validateUserInfo() {
        // Reparses the text saveUser has already checked and stores it through the setter for the
        // current unit, so UserInfo receives the values as typed. On invalid input, the user stays
        // on the form behind the alert.
        if (!invalid) {
            if (prefs.isMetric()) {
                userInfo.setWeight(Double.parseDouble(targetWeightField.getString()));
                userInfo.setHeight(Double.parseDouble(heightField.getString()));
            } else {
                userInfo.setWeightLb(Double.parseDouble(targetWeightField.getString()));
                userInfo.setHeightIn(Double.parseDouble(heightField.getString()));
            }
            userInfo.save();
            switchDisplayable(null, getFormMain());
        } else {
            switchDisplayable(getUserInvalidAlert(), getFormUser());
        }
    }

    /**
     * @return the invalid user info alert
     */
    public Alert getUserInvalidAlert() {
        if (userInvalidAlert == null) {
            // A null alert type means no type-specific sound or icon, and the FOREVER timeout
            // requires the user to dismiss it.
            userInvalidAlert = new Alert("Error:", "Please enter a positive value.", null, null);
            userInvalidAlert.setTimeout(Alert.FOREVER);
        }
        return userInvalidAlert;
    }

    /**
     * validate the record entered
     */
    public void validateEnter() {
        if (!invalid) {
            WeightEntry timeEntry = new WeightEntry();
            // The measurement time comes from the date field, which may have been changed from the
            // default of now.
            timeEntry.date = measureTimeField.getDate();
            if (prefs.isMetric()) {
                timeEntry.setWeight(Double.parseDouble(weightField.getString()));
            } else {
                timeEntry.setWeightLb(Double.parseDouble(weightField.getString()));
            }
            // store the entry as its time followed by the weight in kg
            try {
                if (store.db == null) {
                    store.db = RecordStore.openRecordStore("dbData", true);
                }
                // Each record is 16 bytes: the time as an 8-byte big-endian long of milliseconds,
                // then getWeight as an 8-byte double. Weights typed in imperial units go through
                // setWeightLb first and are still stored via getWeight.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeLong(timeEntry.date.getTime());
                dataStream.writeDouble(timeEntry.getWeight());
                dataStream.flush();
                byte[] data = byteStream.toByteArray();
                byteStream.reset();
                byteStream.close();
                dataStream.close();
                // addRecord appends the bytes as a new record; any ordering comes only from
                // enumerateSorted when the entries are read back.
                store.db.addRecord(data, 0, data.length);
            } catch (IOException e) {
                // Storage failures are printed, and the user returns to the main form either way.
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            switchDisplayable(null, getFormMain());
        } else {
            switchDisplayable(getEntryInvalidAlert(), getFormEnter());
        }
    }

    /**
     * @return the invalid record entry alert
     */
    public Alert getEntryInvalidAlert() {
        if (entryInvalidAlert == null) {
            entryInvalidAlert = new Alert("Error:", "Please enter a positive value.", null, null);
            entryInvalidAlert.setTimeout(Alert.FOREVER);
        }
        return entryInvalidAlert;
    }

    /**
     * @return the weight history graph command
     */
    public Command getGraphCommand() {
        if (graphCommand == null) {
            graphCommand = new Command("Graph", Command.SCREEN, 0);
        }
        return graphCommand;
    }

    /**
     * display the weight history graph
     */
    public void showGraph() {
        records = store.enumerateSorted();
        Date[] dates;
        double[] values;
        // get records from data store and store in arrays
        if (records.numRecords() >= 1) {
            // Arrays are sized to the record count and filled in enumeration order, with weights
            // in the preferred unit; an empty store passes empty arrays.
            dates = new Date[records.numRecords()];
            values = new double[records.numRecords()];
            records.reset();
            int count = 0;
            while (records.hasNextElement()) {
                try {
                    currentRecordId = records.nextRecordId();
                    WeightEntry entry = store.loadEntry(currentRecordId);
                    dates[count] = entry.date;
                    if (prefs.isMetric()) {
                        values[count] = entry.getWeight();
                    } else {
                        values[count] = entry.getWeightLb();
                    }
                    count++;
                } catch (InvalidRecordIDException e) {
                    e.printStackTrace();
                }
            }
        } else {
            dates = new Date[0];
            values = new double[0];
        }
        // display graph ...
        graph = new GraphCanvas(dates, values, this);
        // New commands are made with every canvas because dispatch matches these fields by
        // identity. The canvas starts with OK, Hide Fit and View Month; Next and Previous are
        // added only in month view.
        graphOkCommand = new Command("OK", Command.OK, 0);
        hideFitCommand = new Command("Hide Fit", Command.SCREEN, 1);
        showFitCommand = new Command("Show Fit", Command.SCREEN, 1);
        viewAllCommand = new Command("View All", Command.SCREEN, 2);
        viewMonthCommand = new Command("View Month", Command.SCREEN, 2);
        graphNextCommand = new Command("Next", Command.SCREEN, 3);
        graphPrevCommand = new Command("Previous", Command.SCREEN, 4);
        graph.addCommand(graphOkCommand);
        graph.addCommand(hideFitCommand);
        graph.addCommand(viewMonthCommand);
        graph.setCommandListener(this);
        switchDisplayable(null, graph);
    }

    /**
     * @return The export to file command
     */
    public Command getExportCommand() {
        if (exportCommand == null) {
            exportCommand = new Command("Export to File", Command.SCREEN, 5);
        }
        return exportCommand;
    }

    /**
     * @return the list screen for selecting a folder
     */
    public List getListFolder() {
        if (folderList == null) {
            folderList = new List("Select folder:", Choice.IMPLICIT);
            // The ticker explains the difference between Open, which descends into a folder, and
            // Save, which picks it.
            folderList.setTicker(getTicker());
            folderList.addCommand(getFolderSaveCommand());
            folderList.addCommand(getFolderCancelCommand());
            folderList.addCommand(getOpenCommand());
            folderList.setCommandListener(this);
            // Making Open the select command means choosing a row descends into that folder.
            folderList.setSelectCommand(getOpenCommand());
        }
        return folderList;
    }

    /**
     * do nothing
     */
    public void listFolderAction() {
        getListFolder().getString(getListFolder().getSelectedIndex());
    }

    /**
     * @return the ok command for the select folder list screen
     */
    public Command getFolderSaveCommand() {
        if (folderSaveCommand == null) {
            folderSaveCommand = new Command("Save", Command.SCREEN, 1);
        }
        return folderSaveCommand;
    }

    /**
     * @return the cancel command for the list folder screen
     */
    public Command getFolderCancelCommand() {
        if (folderCancelCommand == null) {
            folderCancelCommand = new Command("Cancel", Command.CANCEL, 2);
        }
        return folderCancelCommand;
    }

    /**
     * @return the open folder command for the select folder list
     */
    public Command getOpenCommand() {
        if (folderOpenCommand == null) {
            folderOpenCommand = new Command("Open", Command.SCREEN, 0);
        }
        return folderOpenCommand;
    }

    /**
     * Save to a text file
     */
    public void saveFile() {
        OutputStream os;
        PrintStream ps;
        OutputConnection oc;
        String record;
        boolean saved = false;

        try {
            // Opens the file created by the file name handler, with write-only access.
            oc = (OutputConnection) Connector.open(targetFolder + fileName, Connector.WRITE);
            os = oc.openOutputStream();
            ps = new PrintStream(os);
            records = store.enumerateSorted();
            records.reset();
            // Each line is the formatted date, a comma and the getWeight value, in enumeration
            // order, whatever the unit preference.
            currentRecordId = -1;
            while (records.hasNextElement()) {
                currentRecordId = records.nextRecordId();
                currentEntry = store.loadEntry(currentRecordId);
                record = formatDate(currentEntry.date) + "," + Double.toString(currentEntry.getWeight());
                ps.println(record);
            }
            // Closing the underlying stream ends the PrintStream's output. saved is set only after
            // every line is written and both closes have completed.
            os.close();
            oc.close();
            saved = true;
        } catch (InvalidRecordIDException e) {
            Alert alert = new Alert("Error", "Record ID error:" + e.getMessage(), null, null);
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
            e.printStackTrace();
        } catch (IOException e) {
            Alert alert = new Alert("Error", "I/O Error: " + e.getMessage(), null, null);
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
        }
        // Either way the user ends on the main form, behind a success or failure alert.
        if (saved == true) {
            switchDisplayable(getAlertSaved(), getFormMain());
        } else {
            switchDisplayable(getAlertFailed(), getFormMain());
        }
    }

    public Alert getAlertSaved() {
        if (savedAlert == null) {
            savedAlert = new Alert("Message", "File save sucessful", null, null);
            savedAlert.setTimeout(Alert.FOREVER);
        }
        return savedAlert;
    }

    /**
     * @return the failed to save alert
     */
    public Alert getAlertFailed() {
        if (saveFailedAlert == null) {
            saveFailedAlert = new Alert("Message", "File saving failed", null, null);
            saveFailedAlert.setTimeout(Alert.FOREVER);
        }
        return saveFailedAlert;
    }

    /**
     * @return a general error alert
     */
    public Alert getAlertGeneral() {
        if (errorAlert == null) {
            // Its defaults match the permission message; other callers overwrite the title and
            // text before showing it.
            errorAlert = new Alert("Error:", "Permission Denied", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }

    /**
     * @return the file name for the export file textbox
     */
    public TextBox getTextBoxFile() {
        if (fileNameBox == null) {
            // File names can be up to 100 characters of any kind; they are appended to
            // targetFolder as typed.
            fileNameBox = new TextBox("Enter file name:", null, 100, TextField.ANY);
            fileNameBox.addCommand(getFileOkCommand());
            fileNameBox.addCommand(getFileBackCommand());
            fileNameBox.setCommandListener(this);
        }
        return fileNameBox;
    }

    /**
     * @return the okay command for the file name textbox
     */
    public Command getFileOkCommand() {
        if (fileOkCommand == null) {
            fileOkCommand = new Command("Ok", Command.OK, 0);
        }
        return fileOkCommand;
    }

    /**
     * @return a cancel command for the file export screens
     */
    public Command getFileCancelCommand() {
        if (fileCancelCommand == null) {
            fileCancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return fileCancelCommand;
    }

    /**
     * @return the back command for the file name textbox
     */
    public Command getFileBackCommand() {
        if (fileBackCommand == null) {
            fileBackCommand = new Command("Back", Command.BACK, 0);
        }
        return fileBackCommand;
    }

    /**
     * @return the ticker string for the directory listings
     */
    public Ticker getTicker() {
        if (folderTicker == null) {
            folderTicker = new Ticker("To open a folder select Open, to save in highlighted folder select Save.");
        }
        return folderTicker;
    }

    /**
     * @return the first screen spacer
     */
    public Spacer getReportSpacer1() {
        if (reportSpacer1 == null) {
            // 16 by 5 spacers between the report's groups, each instance placed once on the form.
            reportSpacer1 = new Spacer(16, 5);
        }
        return reportSpacer1;
    }

    /**
     * @return the second screen spacer
     */
    public Spacer getReportSpacer2() {
        if (reportSpacer2 == null) {
            reportSpacer2 = new Spacer(16, 5);
        }
        return reportSpacer2;
    }

    /**
     * @return the third screen spacer
     */
    public Spacer getReportSpacer3() {
        if (reportSpacer3 == null) {
            reportSpacer3 = new Spacer(16, 5);
        }
        return reportSpacer3;
    }

    /**
     * @return the weight header string item
     */
    public StringItem getWeightHeadItem() {
        if (weightHeadItem == null) {
            // Centred headings on their own lines above the weight and BMI groups.
            weightHeadItem = new StringItem("Weight", "");
            weightHeadItem.setLayout(Item.LAYOUT_CENTER |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return weightHeadItem;
    }

    /**
     * @return the BMI string item header
     */
    public StringItem getBmiHeadItem() {
        if (bmiHeadItem == null) {
            bmiHeadItem = new StringItem("BMI", "");
            bmiHeadItem.setLayout(Item.LAYOUT_CENTER |
                    Item.LAYOUT_NEWLINE_BEFORE |
                    Item.LAYOUT_NEWLINE_AFTER);
        }
        return bmiHeadItem;
    }

    /**
     * Flips the canvas's showTrend flag and repaints, then swaps Hide Fit for Show Fit or back, so
     * the menu offers only the opposite action.
     */
    public void toggleLOBF() {
        graph.showTrend = !graph.showTrend;
        graph.repaint();
        if (graph.showTrend) {
            graph.removeCommand(showFitCommand);
            graph.addCommand(hideFitCommand);
        } else {
            graph.removeCommand(hideFitCommand);
            graph.addCommand(showFitCommand);
        }
    }

    private void showRoots() {
        rootEnumeration = FileSystemRegistry.listRoots();
        folderList.deleteAll();
        while (rootEnumeration.hasMoreElements()) {
            String rootName = (String) rootEnumeration.nextElement();
            System.out.println(rootName);
            folderList.append(rootName, null);
        }
        currentFolder = "file:///";
        folderDepth = 0;
    }

    /**
     * Builds day, three-letter month, year, then hour, two-digit minutes and AM or PM; for
     * example, day 7 of month index 2 at 15:05 becomes 7 Mar, the year, then 3:05 PM. It shares
     * the calendar field, creating it on first use.
     */
    private String formatDate(Date date) {
        String date_str;
        String time_str;

        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTime(date);
        date_str = calendar.get(Calendar.DAY_OF_MONTH) + " ";
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                date_str += "Jan ";
                break;
            case Calendar.FEBRUARY:
                date_str += "Feb ";
                break;
            case Calendar.MARCH:
                date_str += "Mar ";
                break;
            case Calendar.APRIL:
                date_str += "Apr ";
                break;
            case Calendar.MAY:
                date_str += "May ";
                break;
            case Calendar.JUNE:
                date_str += "Jun ";
                break;
            case Calendar.JULY:
                date_str += "Jul ";
                break;
            case Calendar.AUGUST:
                date_str += "Aug ";
                break;
            case Calendar.SEPTEMBER:
                date_str += "Sep ";
                break;
            case Calendar.OCTOBER:
                date_str += "Oct ";
                break;
            case Calendar.NOVEMBER:
                date_str += "Nov ";
                break;
            case Calendar.DECEMBER:
                date_str += "Dec ";
                break;
        }
        date_str += calendar.get(Calendar.YEAR) + " ";
        // time
        time_str = date_str + calendar.get(Calendar.HOUR) + ":";
        String mins = Integer.toString(calendar.get(Calendar.MINUTE));
        // Minutes below 10 gain a leading zero, so 5 becomes 05.
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
        time_str += mins + " ";
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            time_str += "AM";
        } else {
            time_str += "PM";
        }
        return time_str;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Clears the current screen, runs destroyApp, then notifyDestroyed tells the platform the
     * MIDlet has ended.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The first call creates Prefs, UserInfo and DataStore and shows the main form; calls after
     * pauseApp only run resumeMIDlet.
     */
    public void startApp() {
        if (paused) {
            resumeMIDlet();
        } else {
            prefs = new Prefs();
            userInfo = new UserInfo();
            store = new DataStore();
            startMIDlet();
        }
        paused = false;
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    private static double round2(double val) {
        // Rounds half up to two places: 2.346 gives floor(234.6 + 0.5) = 235, so 2.35, and -1.234
        // gives floor(-122.9) = -123, so -1.23.
        long iVal = (long) Math.floor((val * 100) + 0.5);
        return (double) iVal / 100;
    }

    private static double round1(double val) {
        // Same rounding to one place: 12.34 gives floor(123.4 + 0.5) = 123, so 12.3.
        long iVal = (long) Math.floor((val * 10) + 0.5);
        return (double) iVal / 10;
    }
}
