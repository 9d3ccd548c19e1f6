/*
 * Pages through the Bluetooth helper's programs, one page each with a circle indicator, and opens
 * at the program whose id came in the intent. onCreate must set the content view first so
 * ButterKnife binds the pager. Then setupPager builds the adapter that scrollToSelectedProgram
 * searches. Each page's holder shows the program's title, subtitle, info and a Picasso-loaded
 * image. The back arrow tracks an event and finishes. The select button returns the program id as
 * result_program_id with RESULT_OK.
 */
package de.selvilor.mystone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import unnamed.DeviceProgram;
import unnamed.ProgramImages;

public class InfoActivity extends BaseActivity {

  @BindView(R.id.program_list) ViewPager mProgramList;
  @BindView(R.id.program_indicator) CirclePageIndicator mProgramIndicator;

  public ProgramAdapter programAdapter;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);

    setupPager();
    scrollToSelectedProgram();
  }

  public final void scrollToSelectedProgram() {
    // A missing extra defaults to id 0, and if no program matches, the pager stays on its first
    // page.
    long programId = getIntent().getLongExtra("arg_program_id", 0);
    for (int i=0; i<programAdapter.getCount(); i++) {
      if (programAdapter.getProgram(i).getId() == programId) {
        mProgramList.setCurrentItem(i);
        break;
      }
    }
  }

  public final void setupPager() {
    // Applies this activity's slide animations to the transition into it.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    List<DeviceProgram> programs = getBluetoothHelper().getPrograms();
    programAdapter = new ProgramAdapter(programs);
    mProgramList.setAdapter(programAdapter);
    mProgramIndicator.setViewPager(mProgramList);
  }

  public class ProgramAdapter extends PagerAdapter {
    public List<DeviceProgram> programs;

    public ProgramAdapter(List<DeviceProgram> programs) {
      this.programs = programs;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      // Page keys are Integer positions, so the key finds the view tagged with the same position.
      container.removeView(container.findViewWithTag(object));
    }

    @Override public int getCount() {
      return programs.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      View view = getLayoutInflater().inflate(R.layout.page_program, container, false);
      // The position is both the view's tag and the returned key, which isViewFromObject and
      // destroyItem compare.
      view.setTag(position);
      ProgramViewHolder viewHolder = new ProgramViewHolder(view);
      viewHolder.bind(programs.get(position));
      container.addView(view);
      return position;
    }

    @Override public boolean isViewFromObject(View view, Object o) {
      // The page root must be a ScrollView, and its unboxed tag must equal the unboxed key.
      return (view instanceof ScrollView) && ((int) view.getTag() == (int) o);
    }

    public class ProgramViewHolder {

      public DeviceProgram program;

      @BindView(R.id.program_image) ImageView mPicture;
      @BindView(R.id.program_title) TextView mTitle;
      @BindView(R.id.program_subtitle) TextView mSubtitle;
      @BindView(R.id.program_info) TextView mInfo;

      public ProgramViewHolder(View parent) {
        ButterKnife.bind(this, parent);
      }

      public void bind(DeviceProgram item) {
        this.program = item;
        mTitle.setText(item.getTitle());
        mSubtitle.setText(item.getSubtitle());
        mInfo.setText(item.getInfo());
        // Picasso loads the program's image and fits and center-crops it into the view.
        Picasso.with(InfoActivity.this)
            .load(ProgramImages.forProgram(item))
            .fit()
            .centerCrop()
            .into(mPicture);
      }

      @OnClick(R.id.back_arrow)
      public void onClickBack() {
        getTracker().trackEvent(2);
        vibrateShort();
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        InfoActivity.this.finish();
      }

      @OnClick(R.id.program_select_button)
      public void onSelectClicked() {
        vibrateShort();
        Intent data = new Intent();
        // program is the item last passed to bind for this page.
        data.putExtra("result_program_id", program.getId());
        setResult(RESULT_OK, data);
        finish();
      }
    }

    public DeviceProgram getProgram(int position) {
      return programs.get(position);
    }
  }
}
