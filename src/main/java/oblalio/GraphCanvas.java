package oblalio;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Custom Canvas component of the application user interface. Provides views
 * for graphing the user's entered weight data.
 * 
 */
public final class GraphCanvas extends Canvas {

    /**
     *  Main controller for weight tracker. Provides access to data structures
     */
    private OblaLio tracker;
    
    /**
     * The full set of available weight entries
     */
    private Date[] allDates;
    
    /**
     * The full set of weight values
     */
    private double[] allWeights;
    
    // The active data set
    /**
     * The active set of dates.  In month view, this will be the subset of the 
     * dates in the current month.  In all dates view this will be all the
     * dates.
     */
    private Date[] dates;
    
    /**
     * The set of weight values that correspond to the active set of dates
     */
    private double[] weights;
    
    // Window dimensions for graph
    /**
     * Width in pixels of the graph canvas, inc. margins
     */
    private int canvasWidth;

    /**
     * Height in pixels of the graph canvas, inc. margins
     */
    private int canvasHeight;

    /**
     * Read by paint to decide whether to draw the trend line. The FIRE key asks the tracker to
     * toggle it instead of flipping it here.
     */
    boolean showTrend;
    
    /**
     * True while all entries are shown. The arrow keys page months only when this is false.
     */
    private boolean allMode;
    
    // Font
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    // Graph properties
    /**
     * First date with entry in dates array.
     */
    private Date minDate;
    
    /**
     * Last date with entry in dates array.
     */
    private Date maxDate;
    
    /**
     * Calendar object based on minimum date for formatting
     */
    private Calendar minCal;
    
    /**
     * Calendar object based on maximum date for formatting
     */
    private Calendar maxCal;
    
    /**
     * Minimum weight in weight values array
     */
    private double minWeight;
    
    /**
     * Maximum weight in weight values array
     */
    private double maxWeight;
    
    /**
     * Minimum Y value on graph axis
     */
    private double yMin;
    
    /**
     * Maximum Y value on graph axis
     */
    private double yMax;
    
    /**
     * Millisecond bounds of the active dates, fed to the DateScale for the x axis.
     */
    private long minTime;
    private long maxTime;
    
    private DateScale xScale = null;
    private ValueScale yScale = null;
    
    // Parameters of the LOBF (best fit) trend line
    private double sumXY;
    private double sumX;
    private double sumY;
    private double sumXX;
    private int count;
    private double slope;
    private double intercept;
    /**
     * The two endpoints of the trend line, at the earliest and latest active dates.
     */
    private Date[] trendDates;
    private double[] trendWeights;
    
    /**
     * Stays null until the month view is first chosen. nextMonth and previousMonth rely on it
     * being set.
     */
    private Calendar viewMonth = null;

    private String title;
    
    /**
     * Constructor
     * 
     * @param d Array of dates
     * @param w Array of weight values
     * @param tracker Main controller of the application
     */
    public GraphCanvas (Date[] d, double[] w, OblaLio tracker) {
        // d and w are parallel arrays, so w[i] is the weight for d[i]. Both are held as given, not
        // copied.
        this.tracker = tracker;
        
        // Set the full data set
        allDates = d;
        allWeights = w;
        
        // Set the active data set to all entries
        dates = d;
        weights = w;
        
        // Show the trend line by default
        showTrend = true;
        
        // compute the canvas values
        computeRanges();
        title = "All Dates";
        allMode = true;
    }
    
    
    /**
     * Recomputes the axis ranges and the trend line for the active arrays. With fewer than two
     * entries nothing is updated and earlier values remain; paint then shows a message and reads
     * none of them.
     */
    private void computeRanges() {
        if (dates.length >= 2) {
            
            // Find the earliest and latest dates in the active data set
            minDate = dates[0];
            maxDate = dates[0];
            minTime = dates[0].getTime();
            maxTime = dates[0].getTime();
            
            for (int i=0; i<dates.length; i++) {
                if (dates[i].getTime() < minDate.getTime()) {
                    minDate = dates[i];
                    minTime = dates[i].getTime();
                }
                if (dates[i].getTime() > maxDate.getTime()) {
                    maxDate = dates[i];
                    maxTime = dates[i].getTime();
                }
            }
            
            // create a Calendar objects for formatting
            minCal = Calendar.getInstance();
            minCal.setTime(minDate);
            maxCal = Calendar.getInstance();
            maxCal.setTime(maxDate);
            
            // Find the minimum and maximum weight values
            minWeight = weights[0];
            maxWeight = weights[0];
            for (int i=0; i<weights.length; i++) {
                if (weights[i] < minWeight)
                    minWeight = weights[i];
                if (weights[i] > maxWeight)
                    maxWeight = weights[i];
            }
            
            // Expand the y axis range to whole numbers
            yMin = Math.floor(minWeight);
            yMax = Math.ceil(maxWeight);
            
            // compute the slope, intercept, and trend line endpoints
            sumXY = 0;
            sumX = 0;
            sumY = 0;
            sumXX = 0;
            count = 0;
            
            // The number of active entries, used as n in the least squares formulas below.
            count = dates.length;
            for (int i=0; i<dates.length; i++) {
                // x values are whole days. Integer division by 86400000 ms per day drops the time
                // of day, so 1.5 days after the epoch counts as day 1, and the slope is weight
                // change per day.
                sumXY += (dates[i].getTime()/86400000)*weights[i];
                sumX += dates[i].getTime()/86400000;
                sumY += weights[i];
                sumXX += (dates[i].getTime()/86400000)*(dates[i].getTime()/86400000);
            }
            // Ordinary least squares: slope = (sumXY - sumX*sumY/n) / (sumXX - sumX*sumX/n), and
            // intercept = (sumY - slope*sumX) / n.
            slope = ((sumXY-((sumX*sumY)/count))/(sumXX-((sumX*sumX)/count)));
            intercept = ((sumY-(slope*sumX))/count);
            
            trendDates = new Date[2];
            trendWeights = new double[2];
            trendDates[0] = minDate;
            // The trend is evaluated at the whole-day values of the extreme dates, matching the x
            // values used in the fit.
            trendWeights[0] = slope*(minDate.getTime()/86400000)+intercept;
            trendDates[1] = maxDate;
            trendWeights[1] = slope*(maxDate.getTime()/86400000)+intercept;
            
            // Lower the y minimum in whole units until it leaves a margin of
            // 10% of the weight range below the lowest weight
            double valFactor = 1.0;
            double tempMin = yMin;
            
            // For example, with weights 70.4..75.6 the margin is 0.52 and the target is 69.88, so
            // yMin steps from 70 to 69 and stops. The top of the axis gets no margin.
            while ((minWeight-((maxWeight-minWeight) * 0.1)) < tempMin) {
                tempMin = tempMin-valFactor;               
            }
            
            yMin = tempMin;
        }
    }
    
    /**
     * Sets the calendar "month" view
     * 
     * @param monthView if true show one month's entries
     * 
     */
    public final void setMonthView(boolean monthView) {
        // Returning to all dates restores the full arrays. viewMonth is kept for the next month
        // view.
        if (monthView==false) {
            // Show all data
            dates = allDates;
            weights = allWeights;
            title = "All Dates";
            allMode = true;
        }
        else {
            // Show single month data
            if (viewMonth == null) {
                viewMonth = Calendar.getInstance();
            }
            
            // Start at the first day of the month of the earliest date in the
            // active data set, or of this month when it has too few dates
            Calendar nextDate = Calendar.getInstance();
            nextDate.setTime(minDate == null ? new Date() : minDate);
            // The day is set to 1 first so the month change can't roll over, e.g. day 31 moved
            // into a 30 day month.
            viewMonth.set(Calendar.DAY_OF_MONTH, 1);
            viewMonth.set(Calendar.YEAR, nextDate.get(Calendar.YEAR));
            viewMonth.set(Calendar.MONTH, nextDate.get(Calendar.MONTH));
            
            // Set the data arrays
            filterToMonth();
            allMode = false;
        }
        
        // Recomputed after the arrays change so the axes and trend match the entries shown.
        computeRanges();
        repaint();
    }
    
    /**
     * Moves the month view forward by one month and repaints.
     *
     */
    public final void nextMonth() {
        // Increment the viewMonth
        if (viewMonth.get(Calendar.MONTH) < Calendar.DECEMBER) {
            // Months run from JANUARY to DECEMBER (0 to 11), and the else branch wraps into the
            // next year. viewMonth must already be set by setMonthView(true).
            viewMonth.set(Calendar.MONTH, viewMonth.get(Calendar.MONTH)+1);
        }
        else {
            viewMonth.set(Calendar.MONTH, Calendar.JANUARY);
            viewMonth.set(Calendar.YEAR, viewMonth.get(Calendar.YEAR)+1);
        }
        filterToMonth();
        
        computeRanges();
        repaint();
    }
    
    /**
     * Moves the month view back by one month and repaints.
     *
     */
    public final void previousMonth() {
        // Decrement the viewMonth
        if (viewMonth.get(Calendar.MONTH) > Calendar.JANUARY) {
            // Mirror of nextMonth: January wraps to December of the previous year.
            viewMonth.set(Calendar.MONTH, viewMonth.get(Calendar.MONTH)-1);
        }
        else {
            viewMonth.set(Calendar.MONTH, Calendar.DECEMBER);
            viewMonth.set(Calendar.YEAR, viewMonth.get(Calendar.YEAR)-1);
        }
        filterToMonth();
        
        computeRanges();
        repaint();
    }
    
    /**
     * Rebuilds the active arrays from the entries in viewMonth's year and month, keeping their
     * order, and sets the title.
     */
    private void filterToMonth() {
        // MONTH is zero based, so January shows as "1/" followed by the year.
        title = (viewMonth.get(Calendar.MONTH)+1)+"/"+viewMonth.get(Calendar.YEAR);
        
        // Filter allDates and allWeights to include only the current viewMonth
        Calendar nextDate = Calendar.getInstance();
        // Sized for the case where every entry matches, then trimmed to count below.
        Date[] tempDates = new Date[allDates.length];
        double[] tempWeights = new double[allWeights.length];
        int count = 0;
        for (int i=0; i<allDates.length; i++) {
            nextDate.setTime(allDates[i]);
            if ((nextDate.get(Calendar.YEAR) == viewMonth.get(Calendar.YEAR)) &&
                (nextDate.get(Calendar.MONTH) == viewMonth.get(Calendar.MONTH))) {
                // This date fits, so add it to the temp arrays
                tempDates[count] = allDates[i];
                tempWeights[count] = allWeights[i];
                count++;
            }
                
        }
        
        if (count > 0) {
            // create the dates array and weights array with 'count' entries
            dates = new Date[count];
            weights = new double[count];
            for (int i=0; i<dates.length; i++) {
                dates[i] = tempDates[i];
                weights[i] = tempWeights[i];
            }
        }
        else {
            // A month with no entries gives empty arrays, which paint reports as not enough data.
            dates = new Date[0];
            weights = new double[0];
        }
    }
    
    /**
     * Render the canvas, and uses the correct view (calendar or all data)
     * based on the user command.
     * 
     * @param g The graphics object being used to render the canvas.
     */
    public final void paint(final Graphics g) {
        // Canvas window dimensions
        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();

        // Erase canvas
        g.setColor(255,255,255);
        g.fillRect(0,0,canvasWidth,canvasHeight);
        g.setFont(font);
        
        // Check to make sure there are at least 2 entries.
        if (dates.length < 2) {
            // Print an error message
            g.setColor(128,128,128);
            // Under two entries there is no range to scale, so only this message and the title are
            // drawn.
            String message = "Not enough data!";
            int strWidth = g.getFont().stringWidth(message);
            int strHeight = g.getFont().getHeight();
            g.drawString(message, (canvasWidth-strWidth)/2, (canvasHeight-strHeight)/2, Graphics.LEFT | Graphics.TOP);
            // Print the canvas title
            int titleWidth = g.getFont().stringWidth(title);
            g.drawString(title, (canvasWidth-titleWidth)/2, 5, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // draw the graph and data points
            String minDateLabel = minCal.get(Calendar.DATE)+"/"+
                (minCal.get(Calendar.MONTH)+1)+"/"+
                Integer.toString((minCal.get(Calendar.YEAR))).substring(2);
            // Labels read day/month/yy. MONTH is zero based, and substring(2) keeps the last two
            // digits of a four digit year.
            String maxDateLabel = maxCal.get(Calendar.DATE)+"/"+
                (maxCal.get(Calendar.MONTH)+1)+"/"+
                Integer.toString((maxCal.get(Calendar.YEAR))).substring(2);
        
            // y-axis
            int fontHeight = font.getHeight();
            // Top of the plot area: the title margin of 5 plus half a font height, so the top
            // label centred on it stays on screen.
            int y = 5 + (int)Math.ceil(fontHeight/2.0);
            int x;
            int yPad = 5;
            int xPad = 5;
            // Bottom of the plot area leaves room for the date labels at the foot: two pads, one
            // font height and 3 pixels.
            int yBase = canvasHeight-yPad-yPad-fontHeight-3;
            
            // use the available height of the canvas to determine how many Y labels to place
            int numLabels = (int) Math.floor((yBase - y) / (fontHeight * 2));
            
            // step between y labels, rounded up to a whole number
            int amount = (int) Math.ceil((yMax-yMin)/numLabels);
            
            // repurpose numLabels to count of labels
            numLabels = ((int)Math.floor((yMax - yMin) / amount))+1;
            
            // For example, yMin 69 and yMax 76 with room for 3 labels gives a step of ceil(7/3) =
            // 3 and floor(7/3)+1 = 3 labels: 69, 72 and 75. The top label may fall below yMax.
            String[] labels = new String[numLabels];
            int maxStrWidth = 0;
           
            // Fill the y label array and find the maximum width
            for (int i=0; i<labels.length; i++) {
                labels[i] = Integer.toString(((int) yMin + (i*amount)));
                if (g.getFont().stringWidth(labels[i])>maxStrWidth)
                    maxStrWidth = g.getFont().stringWidth(labels[i]);
            }
            
            // The plot starts right of the widest label plus padding. The extra 3+2 pixels hold
            // the ticks drawn from x-5 and the doubled axis at x-1 and x-2.
            x = xPad+maxStrWidth+xPad+3+2;
            
            int xAxisBase = canvasWidth-xPad;
            
            // Draw the axes
            g.setColor(0,0,255);
            g.drawLine(x, yBase, xAxisBase, yBase);
            g.drawLine(x, yBase-1, xAxisBase, yBase-1);
            
            g.drawLine(x-1, y, x-1, yBase);
            g.drawLine(x-2, y, x-2, yBase);
            
            // Calculate the scale classes for x and y axes with baselines
            xScale = new DateScale(x, xAxisBase, minTime, maxTime);
            // Passing yBase as the start and y as the end inverts the axis, so larger weights are
            // drawn higher.
            yScale = new ValueScale(yBase, y, yMin, yMax);

            int yPixel;

            // Draw the labels and return the vertical position
            for (int i=0; i<labels.length; i++) {
                // Parsing the label back gives the exact whole number it shows, so each tick lines
                // up with its text.
                yPixel = yScale.toPixel(Double.parseDouble(labels[i]));
                // y-axis label
                g.setColor(128,128,128);
                // Shifts the text up half a font height to centre it on the tick.
                g.drawString(labels[i], xPad, (int) Math.floor(yPixel-(fontHeight/2)+0.5), Graphics.LEFT | Graphics.TOP);
                // y-axis ticks
                g.setColor(0,0,255);
                g.fillRect(x-5, yPixel-1, 5, 2);
            }
            
            // Print the t-axis labels
            int xPixel;
            g.setColor(128,128,128);
            // The first date label is centred under the y axis but never starts left of the canvas
            // edge.
            xPixel = x-(int)Math.floor((((double)g.getFont().stringWidth(minDateLabel))/2)+0.5);
            if (xPixel < 0) {
            	xPixel = 0;
            }
            g.drawString(minDateLabel, xPixel, canvasHeight-yPad-fontHeight, Graphics.LEFT | Graphics.TOP);
            
            // The last date label is centred under the end of the x axis.
            xPixel = xAxisBase-(int)Math.floor((((double)g.getFont().stringWidth(maxDateLabel))/2)+0.5);
           
            // if the string doesn't fit on the canvas width, align it to the right edge
            if ((xPixel+g.getFont().stringWidth(maxDateLabel)) > canvasWidth) {
            	xPixel = canvasWidth-g.getFont().stringWidth(maxDateLabel);
            }
       
            g.drawString(maxDateLabel, xPixel, canvasHeight-yPad-fontHeight, Graphics.LEFT | Graphics.TOP);

            // Print the canvas title
            xPixel = (int)Math.floor(((canvasWidth/2.0)-(g.getFont().stringWidth(title)/2.0))+0.5);	
            g.drawString(title,xPixel,5,Graphics.LEFT | Graphics.TOP);
            
            // Setup and plot the graph points
            int lastX = 0;
            int lastY = 0;
            g.setColor(255,0,0);
            
            // Points are joined in array order, so the line runs left to right only when the
            // active arrays are in time order.
            for (int i=0; i<weights.length; i++) {
                xPixel = xScale.toPixel(dates[i].getTime());
                yPixel = yScale.toPixel(weights[i]);
                g.fillArc(xPixel-2, yPixel-2, 4, 4, 0, 360); 
                if (i>0) {
                    g.drawLine(lastX, lastY, xPixel, yPixel);
                }
                lastX = xPixel;
                lastY = yPixel;
            }
            
            // Draw the trend line based on current data
            if (showTrend == true) {
                // The endpoints use the same scales as the points, so a steep trend may reach
                // outside the plotted y range.
                int x1 = xScale.toPixel(trendDates[0].getTime());
                int y1 = yScale.toPixel(trendWeights[0]);
                int x2 = xScale.toPixel(trendDates[1].getTime());
                int y2 = yScale.toPixel(trendWeights[1]);
                g.setColor(0,255,0);
                g.drawLine(x1,y1,x2,y2);
            }
        }
    }
    
    
    // Event Handlers
    
    protected final void keyPressed(final int keyCode) {
        // Arrow keys page months only in month view, and FIRE toggles the trend line through the
        // tracker. Every key ends with a repaint.
        switch (getGameAction(keyCode)) {
        	case LEFT:
        		if (!allMode) {
        			// Go to previous month
        			previousMonth();
        		}
        		break;
        	case RIGHT:
        		if (!allMode) {
        			// Go to next month
        			nextMonth();
        		}
        		break;
           case UP:
        	   if (!allMode) {
        		   // Go to previous month
        		   previousMonth();
        	   }
           		break;
            case DOWN:
            	if (!allMode) {
            		// Go to next month
            		nextMonth();
            	}
                break;
            case FIRE:
            	// Toggle the trend line
            	tracker.toggleLOBF();

            default:
                break;
        }

        repaint();
    }

    protected final void keyReleased(final int keyCode) {
        // intentionally blank
    }

    protected final void keyRepeated(final int keyCode) {
        // intentionally blank
    }

    protected final void pointerDragged(final int x, final int y) {
        // intentionally blank
    }

    protected final void pointerPressed(final int x, final int y) {
        // intentionally blank
    }

    protected final void pointerReleased(final int x, final int y) {
        // intentionally blank
    }
}
